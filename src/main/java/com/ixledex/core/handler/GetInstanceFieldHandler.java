/*
 * Reads the field named in payload[1] of the object in payload[0].
 */
package com.ixledex.core.handler;

import com.ixledex.utils.Command;

import java.lang.reflect.Field;

public class GetInstanceFieldHandler extends AbstractHandler {
    private final int requiredArgumentsCount = 2;

    @Override
    Object process(Command command) throws Exception {
        validate(command, requiredArgumentsCount);
        Object instance = command.getPayload()[0];
        // getField finds only public fields, inherited ones included, of the runtime class; an
        // unknown name throws NoSuchFieldException.
        Field field = instance.getClass().getField(command.getPayload()[1].toString());
        field.setAccessible(true);
        return field.get(instance);
    }
}
