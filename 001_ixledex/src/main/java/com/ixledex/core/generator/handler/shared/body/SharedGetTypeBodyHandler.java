/*
 * Writes a single return statement that fetches the type named in payload[0] from the outer
 * command's runtime via Javonet.inMemory() and returns the execute() result; generateCommand hands
 * back its input unchanged.
 */
package com.ixledex.core.generator.handler.shared.body;

import com.ixledex.core.generator.handler.Handlers;
import com.ixledex.core.generator.handler.shared.IHandler;
import com.ixledex.utils.Command;

public class SharedGetTypeBodyHandler implements IHandler {
    @Override
    public Object generateCommand(Object object, Command jvmCommand, Handlers analyzeHandler) {

        return object;
    }

    @Override
    public void generateCode(StringBuilder sourceCode, Command command, Object object, Handlers generateHandler) {
        Command getTypeMethodCmd = (Command) object;
        sourceCode.append("return Javonet.inMemory().");
        // The runtime's name is lowercased before being written as the call that follows
        // inMemory().
        sourceCode.append(command.getRuntimeName().toString().toLowerCase()).append("().");
        sourceCode.append("getType(\"");
        sourceCode.append(getTypeMethodCmd.getPayload()[0]).append("\").");
        sourceCode.append("execute();");
        sourceCode.append(System.getProperty("line.separator"));
    }
}
