/*
 * Answers the element count of a collection, a map or an array. For a multi-dimensional array only
 * the outer length counts.
 */
package com.ixledex.core.handler;

import com.ixledex.utils.Command;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

public class ArrayGetSizeHandler extends AbstractHandler {
    private final int requiredArgumentsCount = 1;

    @Override
    Object process(Command command) {
        validate(command, requiredArgumentsCount);
        Object container = command.getPayload()[0];
        if (container instanceof Collection) {
            return ((Collection<?>) container).size();
        }
        if (container instanceof Map) {
            return ((Map<?, ?>) container).size();
        }
        // Any other value makes Array.getLength throw IllegalArgumentException.
        return Array.getLength(container);
    }
}
