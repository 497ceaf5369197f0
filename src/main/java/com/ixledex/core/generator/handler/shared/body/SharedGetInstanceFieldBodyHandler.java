/*
 * Writes the body of a getter that reads an instance field through clazzInstance0, with payload[0]
 * as the field name and payload[1] as its type. When payload[1] is not one of the JType constants,
 * the InvocationContext from execute() is wrapped in a new instance of the class named for that
 * type, and that instance is returned. Otherwise the raw value from getValue() is cast and
 * returned.
 */
package com.ixledex.core.generator.handler.shared.body;

import com.ixledex.core.generator.handler.Handlers;
import com.ixledex.core.generator.handler.shared.IHandler;
import com.ixledex.core.generator.internal.SharedHandlerType;
import com.ixledex.utils.Command;
import com.ixledex.utils.JType;

import java.util.Arrays;

public class SharedGetInstanceFieldBodyHandler implements IHandler {
    @Override
    public Object generateCommand(Object analyzedObject, Command parentCommand, Handlers handlers) {
        return analyzedObject;
    }

    @Override
    public void generateCode(StringBuilder existingStringBuilder, Command commonCommand, Object usedObject, Handlers handlers) {
        final Command methodCommand = (Command) usedObject;

        // Check if return type is primitive -> core type
        if (Arrays.stream(JType.values()).noneMatch(type -> type == methodCommand.getPayload()[1])){
            // Process invocation
            existingStringBuilder.append("InvocationContext result = ");
            existingStringBuilder.append("clazzInstance0.getInstanceField(");
            existingStringBuilder.append("\"");
            existingStringBuilder.append(methodCommand.getPayload()[0]);
            existingStringBuilder.append("\"");
            existingStringBuilder.append(").");
            existingStringBuilder.append("execute();");
            existingStringBuilder.append(System.getProperty("line.separator"));

            // Process invocation result
            handlers.SHARED_HANDLER.get(SharedHandlerType.CLASS_NAME).generateCode(existingStringBuilder,
                    commonCommand,
                    methodCommand.getPayload()[1],
                    handlers);
            // CLASS_NAME is written twice for the same type, once as the declared type and once
            // after new. This gives a line like X classInstance = new X(result); where X is what
            // that handler writes for payload[1].
            existingStringBuilder.append(" classInstance = new ");
            handlers.SHARED_HANDLER.get(SharedHandlerType.CLASS_NAME).generateCode(existingStringBuilder,
                    commonCommand,
                    methodCommand.getPayload()[1],
                    handlers);
            existingStringBuilder.append("(result);");
            existingStringBuilder.append(System.getProperty("line.separator"));

            // Process result
            existingStringBuilder.append("return classInstance;");
        } else {
            // Process cast
            existingStringBuilder.append("return (");
            // For a field f this branch writes return (T)
            // clazzInstance0.getInstanceField("f").execute().getValue(); where T comes from the
            // TYPE handler.
            handlers.SHARED_HANDLER.get(SharedHandlerType.TYPE).generateCode(existingStringBuilder,
                    commonCommand,
                    methodCommand.getPayload()[1],
                    handlers);
            existingStringBuilder.append(")");
            existingStringBuilder.append(" ");

            // Process invocation
            existingStringBuilder.append("clazzInstance0.getInstanceField(");
            existingStringBuilder.append("\"");
            existingStringBuilder.append(methodCommand.getPayload()[0]);
            existingStringBuilder.append("\"");
            existingStringBuilder.append(").");
            existingStringBuilder.append("execute().getValue();");
            // Only this branch ends with a separator; the wrapping branch stops right after return
            // classInstance;.
            existingStringBuilder.append(System.getProperty("line.separator"));
        }
    }
}
