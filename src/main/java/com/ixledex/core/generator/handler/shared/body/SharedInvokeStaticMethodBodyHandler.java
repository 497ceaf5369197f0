/*
 * Writes the body of a method that calls a static method through RuntimeBridge. It looks up the
 * declaring type named in payload[3] and invokes the method named in payload[0] with the argument
 * names from payload[5]. payload[1], the return type, picks the form. Anything other than a JType
 * constant wraps the InvocationContext in a new instance of the class named for it. A JType
 * constant returns the unwrapped value after text from the RETURN_TYPE handler. Unlike the
 * instance-method body, no instance variable is needed.
 */
package com.ixledex.core.generator.handler.shared.body;

import com.ixledex.core.generator.handler.Handlers;
import com.ixledex.core.generator.handler.shared.IHandler;
import com.ixledex.core.generator.internal.CommonGenerator;
import com.ixledex.core.generator.internal.SharedHandlerType;
import com.ixledex.utils.Command;
import com.ixledex.utils.JType;

import java.util.Arrays;

public class SharedInvokeStaticMethodBodyHandler implements IHandler {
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
            existingStringBuilder.append("RuntimeBridge.inMemory().");
            // The lowercased runtime name selects the accessor on inMemory(); for example, a name
            // printing as ABC gives .abc().
            existingStringBuilder.append(commonCommand.getRuntimeName().toString().toLowerCase());
            existingStringBuilder.append("().");
            existingStringBuilder.append("getType(");
            existingStringBuilder.append("\"");
            existingStringBuilder.append(methodCommand.getPayload()[3]);
            existingStringBuilder.append("\"");
            existingStringBuilder.append(").");
            existingStringBuilder.append("invokeStaticMethod(");
            existingStringBuilder.append("\"");
            existingStringBuilder.append(methodCommand.getPayload()[0]);
            existingStringBuilder.append("\"");
            // A comma follows the method name only when payload[5] is non-empty. With payload[3] =
            // a.B, payload[0] = m and no arguments, the call reads
            // getType("a.B").invokeStaticMethod("m").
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
            // CLASS_NAME writes the same class name as the declared type and as the constructor,
            // so the line reads X classInstance = new X(result);.
            existingStringBuilder.append(" classInstance = new ");
            handlers.SHARED_HANDLER.get(SharedHandlerType.CLASS_NAME).generateCode(existingStringBuilder,
                    commonCommand,
                    methodCommand.getPayload()[1],
                    handlers);
            existingStringBuilder.append("(result);");
            // After this separator the branch writes return classInstance; with no separator after
            // it.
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
            existingStringBuilder.append("RuntimeBridge.inMemory().");
            // This branch relies on the RETURN_TYPE handler for the statement's opening text and
            // appends the lookup and call directly after it.
            existingStringBuilder.append(commonCommand.getRuntimeName().toString().toLowerCase());
            existingStringBuilder.append("().");
            existingStringBuilder.append("getType(");
            existingStringBuilder.append("\"");
            existingStringBuilder.append(methodCommand.getPayload()[3]);
            existingStringBuilder.append("\"");
            existingStringBuilder.append(").");
            existingStringBuilder.append("invokeStaticMethod(");
            existingStringBuilder.append("\"");
            existingStringBuilder.append(methodCommand.getPayload()[0]);
            existingStringBuilder.append("\"");
            existingStringBuilder.append(((Object[]) methodCommand.getPayload()[5]).length > 0 ? ", " : "");
            CommonGenerator.processMethodArgumentsNames(existingStringBuilder, commonCommand, (Object[])methodCommand.getPayload()[5], handlers);
            existingStringBuilder.append(").");
            // getValue() yields the raw result rather than the InvocationContext used by the other
            // branch.
            existingStringBuilder.append("execute().getValue();");
            existingStringBuilder.append(System.getProperty("line.separator"));
        }
    }
}
