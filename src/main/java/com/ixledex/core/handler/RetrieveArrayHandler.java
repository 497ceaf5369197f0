/*
 * Wraps an array from the payload as an ARRAY command, turning each nested array into a nested
 * ARRAY command and passing other elements, including null, through unchanged; a null or non-array
 * input raises IllegalArgumentException.
 */
package com.ixledex.core.handler;

import com.ixledex.utils.Command;
import com.ixledex.utils.CommandType;
import com.ixledex.utils.RuntimeName;

import java.lang.reflect.Array;

/**
 * Converts a Java array object into an Array Command, recursing into nested arrays.
 */
public class RetrieveArrayHandler extends AbstractHandler {

    private final int requiredArgumentsCount = 1;

    @Override
    public Object process(Command command) throws Exception {
        validate(command, requiredArgumentsCount);

        Object array = command.getPayload()[0];

        if (array != null && array.getClass().isArray()) {
            return toArrayCommand(array);
        }
        throw new IllegalArgumentException("Invalid argument type for RetrieveArrayHandler. Expected an array.");
    }

    private Command toArrayCommand(Object array) {
        int length = Array.getLength(array);

        Object[] payload = new Object[length];
        for (int i = 0; i < length; i++) {
            // Array.get works on primitive arrays too and boxes each element, so int[] {1, 2}
            // becomes ARRAY [1, 2] and int[][] {{1, 2}, {3}} becomes ARRAY [ARRAY [1, 2], ARRAY
            // [3]].
            Object item = Array.get(array, i);
            if (item != null && item.getClass().isArray()) {
                payload[i] = toArrayCommand(item);
            } else {
                payload[i] = item;
            }
        }

        return new Command(RuntimeName.Jvm, CommandType.ARRAY, payload);
    }
}
