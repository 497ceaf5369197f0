/*
 * Writes a single return statement that reads a static field through RuntimeBridge and casts the
 * raw value. No JType check is made, so unlike the instance-field body every type goes through the
 * cast that the TYPE handler writes for payload[1].
 */
package com.ixledex.core.generator.handler.shared.body;

import com.ixledex.core.generator.handler.Handlers;
import com.ixledex.core.generator.handler.shared.IHandler;
import com.ixledex.core.generator.internal.SharedHandlerType;
import com.ixledex.utils.Command;

public class SharedGetStaticFieldBodyHandler implements IHandler {
    @Override
    public Object generateCommand(Object analyzedObject, Command parentCommand, Handlers handlers) {
        return analyzedObject;
    }

    @Override
    public void generateCode(StringBuilder existingStringBuilder, Command commonCommand, Object usedObject, Handlers handlers) {
        final Command methodCommand = (Command) usedObject;

        // Return value cast
        existingStringBuilder.append("return (");
        // With payload[3] = a.B, payload[0] = f and a runtime name printing as ABC, the result
        // reads return (T)
        // RuntimeBridge.inMemory().abc().getType("a.B").getStaticField("f").execute().getValue();
        // with T from the TYPE handler.
        handlers.SHARED_HANDLER.get(SharedHandlerType.TYPE).generateCode(existingStringBuilder,
                commonCommand,
                methodCommand.getPayload()[1],
                handlers);
        existingStringBuilder.append(")");
        existingStringBuilder.append(" ");

        // Invocation
        existingStringBuilder.append("RuntimeBridge.inMemory().");
        existingStringBuilder.append(commonCommand.getRuntimeName().toString().toLowerCase());
        existingStringBuilder.append("().");
        existingStringBuilder.append("getType(");
        existingStringBuilder.append("\"");
        // payload[3] holds the declaring type name and payload[0] the field name; both are put
        // between quotes as they stand.
        existingStringBuilder.append(methodCommand.getPayload()[3]);
        existingStringBuilder.append("\"");
        existingStringBuilder.append(").");
        existingStringBuilder.append("getStaticField(");
        existingStringBuilder.append("\"");
        existingStringBuilder.append(methodCommand.getPayload()[0]);
        existingStringBuilder.append("\"");
        existingStringBuilder.append(").");
        existingStringBuilder.append("execute().getValue();");
        existingStringBuilder.append(System.getProperty("line.separator"));
    }
}
