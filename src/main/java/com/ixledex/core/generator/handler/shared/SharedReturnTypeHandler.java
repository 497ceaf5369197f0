package com.ixledex.core.generator.handler.shared;

import com.ixledex.core.generator.handler.Handlers;
import com.ixledex.utils.Command;
import com.ixledex.utils.JType;

/**
 * Writes what goes before a call whose core-type result is returned: "return (int) ", or nothing
 * for void.
 */
public class SharedReturnTypeHandler implements IHandler {
    @Override
    public Object generateCommand(Object analyzedObject, Command parentCommand, Handlers handlers) {
        return analyzedObject;
    }

    @Override
    public void generateCode(StringBuilder code, Command commonCommand, Object usedObject, Handlers handlers) {
        if (usedObject != JType.VOID) {
            code.append("return (").append(SharedTypeHandler.typeName(usedObject)).append(") ");
        }
    }
}
