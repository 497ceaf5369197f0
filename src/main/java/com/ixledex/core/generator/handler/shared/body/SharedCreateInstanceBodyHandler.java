/*
 * Writes one statement that assigns to clazzInstance0 a new instance created through
 * RuntimeBridge. The type name comes from payload[0] of the method command, and the constructor
 * arguments are filled from payload[3]. The variable is assigned here, not declared.
 */
package com.ixledex.core.generator.handler.shared.body;

import com.ixledex.core.generator.handler.Handlers;
import com.ixledex.core.generator.handler.shared.IHandler;
import com.ixledex.core.generator.internal.CommonGenerator;
import com.ixledex.utils.Command;

public class SharedCreateInstanceBodyHandler  implements IHandler {
    @Override
    public Object generateCommand(Object analyzedObject, Command parentCommand, Handlers handlers) {
        return analyzedObject;
    }

    @Override
    public void generateCode(StringBuilder existingStringBuilder, Command commonCommand, Object usedObject, Handlers handlers) {
        final Command methodCommand = (Command) usedObject;

        existingStringBuilder.append("clazzInstance0 = RuntimeBridge.inMemory().");
        // The runtime name, lowercased, becomes the accessor name: a name that prints as ABC
        // yields RuntimeBridge.inMemory().abc().
        existingStringBuilder.append(commonCommand.getRuntimeName().toString().toLowerCase());
        existingStringBuilder.append("().");
        existingStringBuilder.append("getType(");
        existingStringBuilder.append("\"");
        existingStringBuilder.append(methodCommand.getPayload()[0]);
        existingStringBuilder.append("\"");
        existingStringBuilder.append(").");
        existingStringBuilder.append("createInstance(");
        // payload[3] must be an Object[]; it is handed to processMethodArgumentsNames to fill the
        // parentheses of createInstance.
        CommonGenerator.processMethodArgumentsNames(existingStringBuilder, commonCommand, (Object[])methodCommand.getPayload()[3], handlers);
        existingStringBuilder.append(");");
        existingStringBuilder.append(System.getProperty("line.separator"));
    }
}
