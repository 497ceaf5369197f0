package com.ixledex.core.handler;

import com.ixledex.utils.Command;

/**
 * [plugin data, command]: the wrapped command has already run; its result is the answer.
 */
public class PluginWrapperHandler extends AbstractHandler {
    private final int requiredArgumentsCount = 2;

    @Override
    Object process(Command command) {
        validate(command, requiredArgumentsCount);
        return command.getPayload()[1];
    }
}
