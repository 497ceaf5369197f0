/*
 * Answers the runtime class name of payload[0] as Class.getName gives it, e.g. "java.lang.String"
 * for text.
 */
package com.ixledex.core.handler;

import com.ixledex.utils.Command;

public class GetResultTypeHandler extends AbstractHandler {
    private final int requiredArgumentsCount = 1;

    @Override
    Object process(Command command) {
        validate(command, requiredArgumentsCount);
        return command.getPayload()[0].getClass().getName();
    }
}
