/*
 * Writes the body of a method that calls an instance method on clazzInstance0 and returns its
 * result. The form depends on whether payload[1] is a JType constant. If it is not, the
 * InvocationContext is kept and wrapped in a new instance of the class named for the return type.
 * If it is, the unwrapped value from getValue() is returned after text from the RETURN_TYPE
 * handler. The static-method body follows the same pattern, swapping clazzInstance0 for a type
 * lookup.
 */
package com.ixledex.core.generator.handler.shared.body;

import com.ixledex.core.generator.handler.Handlers;
import com.ixledex.core.generator.handler.shared.IHandler;
import com.ixledex.core.generator.internal.CommonGenerator;
import com.ixledex.core.generator.internal.SharedHandlerType;
import com.ixledex.utils.Command;
import com.ixledex.utils.JType;

import java.util.Arrays;

public class SharedInvokeInstanceMethodBodyHandler implements IHandler {
    @Override
    public Object generateCommand(Object analyzedObject, Command parentCommand, Handlers handlers) {
        return analyzedObject;
    }

    @Override
    public void generateCode(StringBuilder existingStringBuilder, Command commonCommand, Object usedObject, Handlers handlers) {
        // payload[0] is the method name and payload[1] the return type, compared by identity with
        // the JType constants, so null takes the wrapping branch. Both branches read the argument
        // names from payload[5].
        final Command methodCommand = (Command) usedObject;

        // Check if return type is primitive -> core type
        if (Arrays.stream(JType.values()).noneMatch(type -> type == methodCommand.getPayload()[1])){
            // Process invocation
            existingStringBuilder.append("InvocationContext result = ");
            // clazzInstance0 is used but not declared here; of the handlers shown, only the
            // create-instance body assigns it.
            existingStringBuilder.append("clazzInstance0.");
            existingStringBuilder.append("invokeInstanceMethod");
            existingStringBuilder.append("(");
            existingStringBuilder.append("\"");
            existingStringBuilder.append(methodCommand.getPayload()[0]);
            existingStringBuilder.append("\"");
            // The comma is written only when payload[5] has elements, so with no arguments the
            // call reads invokeInstanceMethod("m") with no trailing comma. A payload[5] that is
            // not an Object[] fails this cast.
            existingStringBuilder.append(((Object[]) methodCommand.getPayload()[5]).length > 0 ? ", " : "");
            CommonGenerator.processMethodArgumentsNames(existingStringBuilder, commonCommand, (Object[])methodCommand.getPayload()[5], handlers);
            existingStringBuilder.append(").");
            existingStringBuilder.append("execute();");
            existingStringBuilder.append(System.getProperty("line.separator"));

            // Process invocation result
            handlers.SHARED_HANDLER.get(SharedHandlerType.CLASS_NAME).generateCode(existingStringBuilder,
                    commonCommand,
                    methodCommand.getPayload()[1],
                    handlers);
            // The class name from CLASS_NAME appears twice, giving X classInstance = new
            // X(result); for a return type written as X.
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
            // Process return statement
            handlers.SHARED_HANDLER.get(SharedHandlerType.RETURN_TYPE).generateCode(existingStringBuilder,
                    commonCommand,
                    methodCommand.getPayload()[1],
                    handlers);

            // Process invocation
            existingStringBuilder.append("clazzInstance0.");
            // The start of this statement comes from the RETURN_TYPE handler rather than a literal
            // return and cast. The call is therefore appended right after whatever that handler
            // wrote for payload[1].
            existingStringBuilder.append("invokeInstanceMethod");
            existingStringBuilder.append("(");
            existingStringBuilder.append("\"");
            existingStringBuilder.append(methodCommand.getPayload()[0]);
            existingStringBuilder.append("\"");
            existingStringBuilder.append(((Object[]) methodCommand.getPayload()[5]).length > 0 ? ", " : "");
            CommonGenerator.processMethodArgumentsNames(existingStringBuilder, commonCommand, (Object[])methodCommand.getPayload()[5], handlers);
            existingStringBuilder.append(").");
            // getValue() unwraps the invocation result, and only this branch ends with a line
            // separator.
            existingStringBuilder.append("execute().getValue();");
            existingStringBuilder.append(System.getProperty("line.separator"));
        }
    }
}
