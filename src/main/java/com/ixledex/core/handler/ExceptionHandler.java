package com.ixledex.core.handler;

import com.ixledex.utils.Command;
import com.ixledex.utils.CommandType;

/**
 * Rebuilds the exception that ExceptionSerializer wrote: [class name, message, ...].
 */
public class ExceptionHandler extends AbstractHandler {
    private final int requiredArgumentsCount = 2;

    @Override
    Object process(Command command) {
        validate(command, requiredArgumentsCount);
        String className = String.valueOf(command.getPayload()[0]);
        String message = (String) command.getPayload()[1];
        try {
            // the loader of GET_TYPE, so exception types of loaded libraries are found too
            Class<?> type = Class.forName(className, false, ((GetTypeHandler) Handler.HANDLERS.get(CommandType.GET_TYPE)).jvmClassLoader);
            if (Throwable.class.isAssignableFrom(type)) {
                return type.getConstructor(String.class).newInstance(message);
            }
        } catch (ReflectiveOperationException ignored) {
            // not a JVM exception type with a message constructor
        }
        return new RuntimeException(className + ": " + message);
    }
}
