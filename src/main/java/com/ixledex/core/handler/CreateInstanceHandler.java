/*
 * Creates an object from a type and constructor arguments. HandlerUtils picks a constructor
 * compatible with the arguments and converts them to its parameter types before the call.
 */
package com.ixledex.core.handler;

import com.ixledex.utils.Command;
import com.ixledex.utils.HandlerUtils;

import java.lang.reflect.Constructor;
import java.util.Arrays;

public class CreateInstanceHandler extends AbstractHandler {
    private final int requiredArgumentsCount = 1;

    @Override
    Object process(Command command) throws Exception {
        validate(command, requiredArgumentsCount);
        Class<?> type = (Class<?>) command.getPayload()[0];
        // Every item after the type is an argument, so a payload holding only the type gives no
        // arguments.
        Object[] arguments = Arrays.stream(command.getPayload()).skip(1).toArray();

        Constructor<?> constructor = HandlerUtils.findCompatibleConstructor(type, arguments);
        return constructor.newInstance(HandlerUtils.prepareArgumentsForInvocation(constructor.getParameterTypes(), arguments));
    }
}
