/*
 * Pairs a property name with a value as a map entry, the form AsDtoHandler reads to set a public
 * field.
 */
package com.ixledex.core.handler;

import com.ixledex.utils.Command;

import java.util.AbstractMap;

public class DtoPropertyHandler extends AbstractHandler {
    private final int requiredArgumentsCount = 2;

    @Override
    Object process(Command command) {
        validate(command, requiredArgumentsCount);
        return new AbstractMap.SimpleEntry<>(command.getPayload()[0].toString(), command.getPayload()[1]);
    }
}
