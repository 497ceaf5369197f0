/*
 * Answers the constant of the enum class in payload[0] whose name equals the text of payload[1].
 */
package com.ixledex.core.handler;

import com.ixledex.utils.Command;

public class GetEnumItemHandler extends AbstractHandler {
    private final int requiredArgumentsCount = 2;

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    Object process(Command command) {
        validate(command, requiredArgumentsCount);
        // Enum.valueOf throws IllegalArgumentException when no constant has that exact,
        // case-sensitive name.
        return Enum.valueOf((Class<? extends Enum>) command.getPayload()[0], command.getPayload()[1].toString());
    }
}
