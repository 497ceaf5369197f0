package com.ixledex.core.handler;

import com.ixledex.utils.Command;

public class GetInstanceFieldHandler extends AbstractHandler {
    private final int requiredArgumentsCount = 2;

    @Override
    Object process(Command command) throws Exception {
        validate(command, requiredArgumentsCount);
        Object instance = command.getPayload()[0];
        return instance.getClass().getField(command.getPayload()[1].toString()).get(instance);
    }
}
