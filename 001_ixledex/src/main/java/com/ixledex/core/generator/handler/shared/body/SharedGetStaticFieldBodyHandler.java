/*
 * Writes the body line that reads a static field through Javonet.inMemory(). The line is a cast
 * produced by the shared TYPE handler from payload[1], then getType on the class in payload[3],
 * getStaticField on the field name in payload[0], and execute().getValue(). generateCommand passes
 * the analyzed object through unchanged.
 */
package com.ixledex.core.generator.handler.shared.body;

import com.ixledex.core.generator.handler.Handlers;
import com.ixledex.core.generator.handler.shared.IHandler;
import com.ixledex.core.generator.internal.SharedHandlerType;
import com.ixledex.utils.Command;

public class SharedGetStaticFieldBodyHandler implements IHandler {
    @Override
    public Object generateCommand(Object object, Command jvmCommand, Handlers analyzeHandler) {

        return object;
    }

    @Override
    public void generateCode(StringBuilder sourceCode, Command command, Object object, Handlers generateHandler) {
        Command getStaticFieldMethodCmd = (Command) object;
        sourceCode.append("(");
        generateHandler.SHARED_HANDLER.get(SharedHandlerType.TYPE)
                .generateCode(sourceCode, command, getStaticFieldMethodCmd.getPayload()[1], generateHandler);
        // The line begins with the cast, so any assignment or return keyword has to be in
        // sourceCode before this call.
        sourceCode.append(") ");

        sourceCode.append("Javonet.inMemory().");
        sourceCode.append(command.getRuntimeName().toString().toLowerCase()).append("().");
        sourceCode.append("getType(\"");
        sourceCode.append(getStaticFieldMethodCmd.getPayload()[3]).append("\").");
        sourceCode.append("getStaticField(\"");
        sourceCode.append(getStaticFieldMethodCmd.getPayload()[0]).append("\").");
        sourceCode.append("execute().getValue();");
        sourceCode.append(System.getProperty("line.separator"));
    }
}
