/*
 * Counts an array's dimensions by following component types until a non-array remains: int[][]
 * gives 2, and a value that is not an array gives 0.
 */
package com.ixledex.core.handler;

import com.ixledex.utils.Command;

public class ArrayGetRankHandler extends AbstractHandler {
    private final int requiredArgumentsCount = 1;

    @Override
    Object process(Command command) {
        validate(command, requiredArgumentsCount);
        int rank = 0;
        for (Class<?> type = command.getPayload()[0].getClass(); type.isArray(); type = type.getComponentType()) {
            rank++;
        }
        return rank;
    }
}
