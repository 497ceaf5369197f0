package com.ixledex.core.handler;

import com.ixledex.utils.Command;

public class GetStaticFieldHandler extends AbstractHandler {
    private final int requiredArgumentsCount = 2;

    @Override
    Object process(Command command) throws Exception {
        validate(command, requiredArgumentsCount);
        Class<?> type = (Class<?>) command.getPayload()[0];
        return type.getField(command.getPayload()[1].toString()).get(null);
    }
}
