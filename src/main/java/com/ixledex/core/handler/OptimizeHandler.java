package com.ixledex.core.handler;

import com.ixledex.utils.Command;

/**
 * [command]: on the JVM the call runs in-process, so the answer is the wrapped command's result.
 */
public class OptimizeHandler extends AbstractHandler {
    private final int requiredArgumentsCount = 1;

    @Override
    Object process(Command command) {
        validate(command, requiredArgumentsCount);
        return command.getPayload()[0];
    }
}
