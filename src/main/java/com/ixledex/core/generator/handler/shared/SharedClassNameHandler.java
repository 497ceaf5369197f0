/*
 * Passes a type reference through at analysis and writes it with SharedTypeHandler's naming rule:
 * a JType by its Java class name, anything else by its string form.
 */
package com.ixledex.core.generator.handler.shared;

import com.ixledex.core.generator.handler.Handlers;
import com.ixledex.utils.Command;

/**
 * Writes the name of the generated class that wraps a type.
 */
public class SharedClassNameHandler implements IHandler {
    @Override
    public Object generateCommand(Object analyzedObject, Command parentCommand, Handlers handlers) {
        return analyzedObject;
    }

    @Override
    public void generateCode(StringBuilder code, Command commonCommand, Object usedObject, Handlers handlers) {
        // Unlike SharedTypeHandler.generateCode, this appends no space after the name.
        code.append(SharedTypeHandler.typeName(usedObject));
    }
}
