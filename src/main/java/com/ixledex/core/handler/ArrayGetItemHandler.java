/*
 * Reads one element from the container in the first payload item. Arrays go through
 * ArrayIndexHelper, with every later payload item used as an index. A List, Map or Dictionary is
 * read using the second payload item as its index or key. process picks the branch from the
 * container's runtime type and rejects anything else, including null, with a message naming the
 * type.
 */
package com.ixledex.core.handler;

import com.ixledex.utils.Command;

public class ArrayGetItemHandler extends AbstractHandler {
    private final int requiredArgumentsCount = 2;

    @Override
    Object process(Command command) throws Exception {
        validate(command, requiredArgumentsCount);
        // The null test is needed only here, because getClass would throw on null; the instanceof
        // tests below are already false for null, so null reaches the exception.
        if (command.getPayload()[0] != null && command.getPayload()[0].getClass().isArray()) {
            return getArrayElement(command);
        } else if (command.getPayload()[0] instanceof java.util.List) {
            return getListElement(command);
        } else if (command.getPayload()[0] instanceof java.util.Map) {
            return getMapElement(command);
        } else if (command.getPayload()[0] instanceof java.util.Dictionary) {
            return getDictionaryElement(command); 
        } else {
            throw new IllegalArgumentException("ArrayGetItemHandler unsupported container type: " +
                    (command.getPayload()[0] == null ? "null" : command.getPayload()[0].getClass().getName()) +
                    ". Expected an array, List, Map, or Dictionary.");
        }
    }

    private Object getArrayElement(Command command) throws Exception {
        // skip(1) drops the container, so a payload of [grid, 1, 2] yields the indexes [1, 2] for
        // a two-level lookup.
        Object[] indexes = ArrayIndexHelper.normalizeIndexes(java.util.Arrays.stream(command.getPayload())
                .skip(1).toArray());
        return ArrayIndexHelper.getElement(command.getPayload()[0], indexes);
    }

    private Object getListElement(Command command) {
        java.util.List<?> list = (java.util.List<?>) command.getPayload()[0];
        // The index must arrive as an Integer; a Long or String index fails this cast with
        // ClassCastException.
        java.lang.Integer index = (java.lang.Integer) command.getPayload()[1];
        return list.get(index);
    }

    private Object getMapElement(Command command) {
        java.util.Map<?, ?> map = (java.util.Map<?, ?>) command.getPayload()[0];
        Object key = command.getPayload()[1];
        return map.get(key);
    }

    private Object getDictionaryElement(Command command) {
        java.util.Dictionary<?, ?> dict = (java.util.Dictionary<?, ?>) command.getPayload()[0];
        Object key = command.getPayload()[1];
        return dict.get(key);
    }
}
