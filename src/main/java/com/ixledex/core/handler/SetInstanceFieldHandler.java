/*
 * Writes payload[2] into the public field named in payload[1] of the object in payload[0].
 */
package com.ixledex.core.handler;

import com.ixledex.utils.Command;

import java.lang.reflect.Field;

/**
 * Answers the instance, so that field sets can be chained.
 */
public class SetInstanceFieldHandler extends AbstractHandler {
    private final int requiredArgumentsCount = 3;

    @Override
    Object process(Command command) throws Exception {
        validate(command, requiredArgumentsCount);
        Object instance = command.getPayload()[0];
        Field field = instance.getClass().getField(command.getPayload()[1].toString());
        field.setAccessible(true);
        // Field.set unboxes a wrapper value for a primitive field and throws
        // IllegalArgumentException when the value's type does not fit.
        field.set(instance, command.getPayload()[2]);
        return instance;
    }
}
