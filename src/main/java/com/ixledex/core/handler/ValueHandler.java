/*
 * Answers the single payload item unchanged, as the result of the command.
 */
package com.ixledex.core.handler;

import com.ixledex.utils.Command;

public class ValueHandler extends AbstractHandler {
    private final int requiredArgumentsCount = 1;

    @Override
    Object process(Command command) {
        validate(command, requiredArgumentsCount);
        return command.getPayload()[0];
    }
}
