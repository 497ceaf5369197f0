package com.ixledex.core.handler;

import com.ixledex.utils.Command;
import com.ixledex.utils.CommandType;
import com.ixledex.utils.RuntimeName;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Answers an AS_DTO command (type name, then a DTO_PROPERTY command a public instance field) that
 * AS_DTO rebuilds; field values that have public instance fields are projected the same way, and
 * any other value is kept as it is.
 */
public class ProjectResultAsDtoHandler extends AbstractHandler {
    private final int requiredArgumentsCount = 1;

    @Override
    Object process(Command command) throws Exception {
        validate(command, requiredArgumentsCount);
        return project(command.getPayload()[0]);
    }

    private static Object project(Object value) throws IllegalAccessException {
        if (value == null) {
            return null;
        }
        Command dto = new Command(RuntimeName.Jvm, CommandType.AS_DTO, value.getClass().getName());
        for (Field field : value.getClass().getFields()) {
            if (!Modifier.isStatic(field.getModifiers())) {
                field.setAccessible(true);
                dto = dto.addArgToPayload(new Command(RuntimeName.Jvm, CommandType.DTO_PROPERTY, field.getName(), project(field.get(value))));
            }
        }
        return dto.getPayload().length > 1 ? dto : value;
    }
}
