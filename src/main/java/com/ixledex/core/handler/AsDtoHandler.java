/*
 * Builds a data object from a type reference and the name/value entries that DtoPropertyHandler
 * produces.
 */
package com.ixledex.core.handler;

import com.ixledex.utils.Command;
import com.ixledex.utils.CommandType;

import java.util.Map;

/**
 * [type, name/value entries...]: creates the type with its no-argument constructor and sets each
 * public field from the entries.
 */
public class AsDtoHandler extends AbstractHandler {
    private final int requiredArgumentsCount = 1;

    @Override
    Object process(Command command) throws Exception {
        validate(command, requiredArgumentsCount);
        // The type goes straight to the GET_TYPE handler's process, so the first item may be
        // anything that handler accepts.
        Class<?> type = (Class<?>) Handler.HANDLERS.get(CommandType.GET_TYPE)
                .process(new Command(command.getRuntimeName(), CommandType.GET_TYPE, command.getPayload()[0]));
        // A type without a public no-argument constructor throws NoSuchMethodException.
        Object dto = type.getConstructor().newInstance();
        for (int i = 1; i < command.getPayload().length; i++) {
            Map.Entry<?, ?> property = (Map.Entry<?, ?>) command.getPayload()[i];
            // Each key must name a public field. A repeated key sets the same field again, so the
            // last value wins.
            type.getField(property.getKey().toString()).set(dto, property.getValue());
        }
        return dto;
    }
}
