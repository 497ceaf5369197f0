/*
 * Writes the body of a generated static-method wrapper that calls invokeStaticMethod through
 * Javonet.inMemory() on the class named in payload[3], passing the method name in payload[0] and
 * the argument names from payload[5]. The return type in payload[1] picks the shape of the code. A
 * value type gets a line that starts with the RETURN_TYPE handler's output and ends in
 * execute().getValue(). Any other type keeps the InvocationContext and wraps it in a new instance
 * of the class named by the CLASS_NAME handler. generateCommand returns its input unchanged.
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
    public Object generateCommand(Object object, Command jvmCommand, Handlers analyzeHandler) {

        return object;
    }

    @Override
    public void generateCode(StringBuilder sourceCode, Command command, Object object, Handlers generateHandler) {
        Command invokeStaticMethodCmd = (Command) object;
        // This is an identity check against every JType constant: when payload[1] is none of them
        // it is treated as a class to wrap, otherwise as a value read with getValue().
        if (Arrays.stream(JType.values()).noneMatch(e -> e == invokeStaticMethodCmd.getPayload()[1])) {
            sourceCode.append("InvocationContext result = ");
            sourceCode.append("Javonet.inMemory().");
            sourceCode.append(command.getRuntimeName().toString().toLowerCase()).append("().");
            sourceCode.append("getType(\"");
            sourceCode.append(invokeStaticMethodCmd.getPayload()[3]).append("\").");
            sourceCode.append("invokeStaticMethod(\"");
            sourceCode.append(invokeStaticMethodCmd.getPayload()[0]).append("\", ");
            CommonGenerator.processMethodArgumentsNames(sourceCode, command,
                                                        (Object[]) invokeStaticMethodCmd.getPayload()[5],
                                                        generateHandler);
            sourceCode.append(").");
            sourceCode.append("execute();");
            sourceCode.append(System.getProperty("line.separator"));

            // The class name is emitted twice, once for the variable's declared type and once for
            // the constructor, which receives the raw InvocationContext named result.
            generateHandler.SHARED_HANDLER.get(SharedHandlerType.CLASS_NAME)
                    .generateCode(sourceCode, command, invokeStaticMethodCmd.getPayload()[1], generateHandler);
            sourceCode.append(" classInstance = new ");
            generateHandler.SHARED_HANDLER.get(SharedHandlerType.CLASS_NAME)
                    .generateCode(sourceCode, command, invokeStaticMethodCmd.getPayload()[1], generateHandler);
            sourceCode.append("(result);");
            sourceCode.append(System.getProperty("line.separator"));
            sourceCode.append("return classInstance;");

        } else {
            // Whatever the RETURN_TYPE handler writes comes directly before the call chain; this
            // branch declares no result variable of its own.
            generateHandler.SHARED_HANDLER.get(SharedHandlerType.RETURN_TYPE)
                    .generateCode(sourceCode, command, invokeStaticMethodCmd.getPayload()[1], generateHandler);

            sourceCode.append("Javonet.inMemory().");
            sourceCode.append(command.getRuntimeName().toString().toLowerCase()).append("().");
            sourceCode.append("getType(\"");
            sourceCode.append(invokeStaticMethodCmd.getPayload()[3]).append("\").");
            sourceCode.append("invokeStaticMethod(\"");
            sourceCode.append(invokeStaticMethodCmd.getPayload()[0]).append("\", ");
            CommonGenerator.processMethodArgumentsNames(sourceCode, command,
                                                        (Object[]) invokeStaticMethodCmd.getPayload()[5],
                                                        generateHandler);
            sourceCode.append(").");
            sourceCode.append("execute().getValue();");
            sourceCode.append(System.getProperty("line.separator"));
        }
    }
}
