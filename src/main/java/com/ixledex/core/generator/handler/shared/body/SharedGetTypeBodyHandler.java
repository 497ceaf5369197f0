/*
 * Writes one return statement that looks up the type named by payload[0] through RuntimeBridge and
 * returns what execute() yields, without the getValue() call the other bodies use.
 */
package com.ixledex.core.generator.handler.shared.body;

import com.ixledex.core.generator.handler.Handlers;
import com.ixledex.core.generator.handler.shared.IHandler;
import com.ixledex.utils.Command;

public class SharedGetTypeBodyHandler implements IHandler {
    @Override
    public Object generateCommand(Object analyzedObject, Command parentCommand, Handlers handlers) {
        return analyzedObject;
    }

    @Override
    public void generateCode(StringBuilder existingStringBuilder, Command commonCommand, Object usedObject, Handlers handlers) {
        final Command methodCommand = (Command) usedObject;

        // Return
        existingStringBuilder.append("return RuntimeBridge.inMemory().");
        // The lowercased runtime name selects the accessor; for example, a name printing as ABC
        // gives inMemory().abc().
        existingStringBuilder.append(commonCommand.getRuntimeName().toString().toLowerCase());
        existingStringBuilder.append("().");
        existingStringBuilder.append("getType(");
        existingStringBuilder.append("\"");
        // The type name is inserted between quotes as it stands, with no escaping.
        existingStringBuilder.append(methodCommand.getPayload()[0]);
        existingStringBuilder.append("\"");
        existingStringBuilder.append(").");
        existingStringBuilder.append("execute();");
        existingStringBuilder.append(System.getProperty("line.separator"));
    }
}
