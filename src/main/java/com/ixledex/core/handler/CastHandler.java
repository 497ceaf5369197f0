/*
 * Checks that a value fits a type and returns it unchanged, throwing ClassCastException otherwise.
 * With int, an Integer passes and a Long fails, and null always passes.
 */
package com.ixledex.core.handler;

import com.ixledex.utils.Command;

import java.lang.invoke.MethodType;

public class CastHandler extends AbstractHandler {
    private final int requiredArgumentsCount = 2;

    @Override
    Object process(Command command) {
        validate(command, requiredArgumentsCount);
        Class<?> type = (Class<?>) command.getPayload()[0];
        Object value = command.getPayload()[1];
        // A primitive type counts as its box.
        return MethodType.methodType(type).wrap().returnType().cast(value);
    }
}
