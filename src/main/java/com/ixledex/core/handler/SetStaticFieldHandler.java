/*
 * Writes payload[2] into the public static field named in payload[1] of the Class in payload[0]
 * and answers 0, as there is no result.
 */
package com.ixledex.core.handler;

import com.ixledex.utils.Command;

import java.lang.reflect.Field;

public class SetStaticFieldHandler extends AbstractHandler {
    private final int requiredArgumentsCount = 3;

    @Override
    Object process(Command command) throws Exception {
        validate(command, requiredArgumentsCount);
        Class<?> type = (Class<?>) command.getPayload()[0];
        Field field = type.getField(command.getPayload()[1].toString());
        field.setAccessible(true);
        // A static final field cannot be written even after setAccessible, so Field.set throws
        // IllegalAccessException.
        field.set(null, command.getPayload()[2]);
        return 0;
    }
}
