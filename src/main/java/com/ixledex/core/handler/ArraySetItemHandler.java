/*
 * Writes a value into the container in the first payload item and returns that same container, now
 * changed. It dispatches the way the get-item handler does, on array, List, Map or Dictionary. The
 * payload is [container, index or key, value]. For arrays, the second item is either an Object[]
 * of indexes for nested levels or a single index.
 */
package com.ixledex.core.handler;

import com.ixledex.utils.Command;

public class ArraySetItemHandler extends AbstractHandler {
    private final int requiredArgumentsCount = 3;

    @Override
    Object process(Command command) throws Exception {
        validate(command, requiredArgumentsCount);
        if (command.getPayload()[0] != null && command.getPayload()[0].getClass().isArray()) {
            return setArrayElement(command);
        } else if (command.getPayload()[0] instanceof java.util.List) {
            return setListElement(command);
        } else if (command.getPayload()[0] instanceof java.util.Map) {
            return setMapElement(command);
        } else if (command.getPayload()[0] instanceof java.util.Dictionary) {
            return setDictionaryElement(command);
        } else {
            throw new IllegalArgumentException("ArraySetItemHandler unsupported container type: " + 
                (command.getPayload()[0] == null ? "null" : command.getPayload()[0].getClass().getName()) +
                ". Expected an array, List, Map, or Dictionary.");
        }
    }

    @SuppressWarnings("unchecked")
    private Object setArrayElement(Command command) throws Exception {
        Object array = command.getPayload()[0];
        // Unlike the get-item handler, which reads its indexes from the trailing payload items,
        // this takes them from one slot: [grid, new Object[]{1, 2}, x] writes grid at level 1 then
        // 2, and [arr, 3, x] becomes the index list [3].
        Object[] indexes = command.getPayload()[1] instanceof Object[] ? 
            ((Object[]) command.getPayload()[1]) : 
            new Object[] { command.getPayload()[1] };
        Object value = command.getPayload()[2];
        
        ArrayIndexHelper.setElement(array, indexes, value);
        return array;
    }

    @SuppressWarnings("unchecked")
    private Object setListElement(Command command) {
        if (command.getPayload().length >= 3) {
             Object payload0 = command.getPayload()[0];
             Object payload1 = command.getPayload()[1];
             Object payload2 = command.getPayload()[2];

            // The container is always a List when this method is reached, so this test rejects a
            // null or non-Integer index, such as a Long.
            if (payload0 instanceof java.util.List && payload1 instanceof java.lang.Integer) {
                java.util.List<Object> list = (java.util.List<Object>) payload0;
                int index = ((java.lang.Integer) payload1).intValue();
                
                // The explicit bounds check reports the list size, and it also rejects negative
                // indexes before List.set runs.
                if (index >= 0 && index < list.size()) {
                    list.set(index, payload2);
                    return list;
                } else {
                    throw new IndexOutOfBoundsException("Index " + index + " is out of bounds for list of size " + list.size());
                }
            } else {
                throw new IllegalArgumentException("ArraySetItemHandler expected payload[0] List and payload[1] Integer for list update, but got " + 
                    (payload0 == null ? "null" : payload0.getClass().getName()) + " and " +
                    (payload1 == null ? "null" : payload1.getClass().getName()) );
            }
        } else {
            // Payloads shorter than three items defer to validate for the error; null is returned
            // only if validate does not throw.
            validate(command, requiredArgumentsCount);
            return null;
        }
    }
    
    @SuppressWarnings("unchecked")
    private Object setMapElement(Command command) {
        java.util.Map<Object, Object> map = (java.util.Map<Object, Object>) command.getPayload()[0];
        Object key = command.getPayload()[1];
        Object value = command.getPayload()[2];
        // put replaces any existing value for an equal key; an unmodifiable Map throws
        // UnsupportedOperationException here.
        map.put(key, value);
        return map;
    }
    
    @SuppressWarnings("unchecked")
    private Object setDictionaryElement(Command command) {
        java.util.Dictionary<Object, Object> dict = (java.util.Dictionary<Object, Object>) command.getPayload()[0];
        Object key = command.getPayload()[1];
        Object value = command.getPayload()[2];
        dict.put(key, value);
        return dict;
    }
}
