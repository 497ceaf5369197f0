/*
 * Every element of the new array starts at its type's default value.
 */
package com.ixledex.core.handler;

import com.ixledex.utils.Command;

import java.lang.reflect.Array;

/**
 * Creates an empty array: [element type, length of each dimension...].
 */
public class ArrayReferenceHandler extends AbstractHandler {
    private final int requiredArgumentsCount = 2;

    @Override
    Object process(Command command) {
        validate(command, requiredArgumentsCount);
        Class<?> elementType = (Class<?>) command.getPayload()[0];
        // The payload [int.class, 2, 3] gives dimensions {2, 3} and a new int[2][3]. A type with
        // no length fails validation, since two items are required.
        int[] dimensions = new int[command.getPayload().length - 1];
        for (int i = 0; i < dimensions.length; i++) {
            // Any Number is accepted and truncated by intValue, so 2.9 becomes 2.
            dimensions[i] = ((Number) command.getPayload()[i + 1]).intValue();
        }
        return Array.newInstance(elementType, dimensions);
    }
}
