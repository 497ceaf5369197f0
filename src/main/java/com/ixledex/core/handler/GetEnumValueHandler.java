/*
 * Answers the zero-based ordinal of the enum constant in payload[0], so the first declared
 * constant gives 0.
 */
package com.ixledex.core.handler;

import com.ixledex.utils.Command;

public class GetEnumValueHandler extends AbstractHandler {
    private final int requiredArgumentsCount = 1;

    @Override
    Object process(Command command) {
        validate(command, requiredArgumentsCount);
        return ((Enum<?>) command.getPayload()[0]).ordinal();
    }
}
