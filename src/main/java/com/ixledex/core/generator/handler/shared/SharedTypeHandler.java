package com.ixledex.core.generator.handler.shared;

import com.ixledex.core.generator.handler.Handlers;
import com.ixledex.utils.Command;
import com.ixledex.utils.JType;

/**
 * Writes a type followed by a space: a core type by its Java name, a wrapped type by the name of
 * its generated class.
 */
public class SharedTypeHandler implements IHandler {
    @Override
    public Object generateCommand(Object analyzedObject, Command parentCommand, Handlers handlers) {
        return analyzedObject;
    }

    @Override
    public void generateCode(StringBuilder code, Command commonCommand, Object usedObject, Handlers handlers) {
        code.append(typeName(usedObject)).append(" ");
    }

    static String typeName(Object type) {
        return type instanceof JType ? ((JType) type).getType().getName() : type.toString();
    }
}
