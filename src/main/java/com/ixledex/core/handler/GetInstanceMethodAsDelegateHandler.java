package com.ixledex.core.handler;

import com.ixledex.utils.Command;

/**
 * [instance, method name, parameter types...]: a delegate that calls that method on the instance.
 */
public class GetInstanceMethodAsDelegateHandler extends AbstractHandler {
    private final int requiredArgumentsCount = 2;

    @Override
    Object process(Command command) throws Exception {
        validate(command, requiredArgumentsCount);
        Object instance = command.getPayload()[0];
        return GetStaticMethodAsDelegateHandler.delegate(instance.getClass(), instance, command);
    }
}
