/*
 * Writes one statement of generated Java that assigns clazzInstance0 by calling createInstance
 * through Javonet.inMemory() on the runtime named by the outer command. It uses the type name held
 * in payload[0] of the per-member command and the argument names in its payload[3].
 * generateCommand returns its input unchanged, so the payload layout is the one the analysis step
 * produced.
 */
package com.ixledex.core.generator.handler.shared.body;

import com.ixledex.core.generator.handler.Handlers;
import com.ixledex.core.generator.handler.shared.IHandler;
import com.ixledex.core.generator.internal.CommonGenerator;
import com.ixledex.utils.Command;

public class SharedCreateInstanceBodyHandler implements IHandler {
    @Override
    public Object generateCommand(Object object, Command jvmCommand, Handlers analyzeHandler) {

        return object;
    }

    @Override
    public void generateCode(StringBuilder sourceCode, Command command, Object object, Handlers generateHandler) {
        Command createInstanceMethodCmd = (Command) object;
        sourceCode.append("clazzInstance0 = Javonet.inMemory().");
        sourceCode.append(command.getRuntimeName().toString().toLowerCase()).append("().");
        sourceCode.append("getType(\"");
        sourceCode.append(createInstanceMethodCmd.getPayload()[0]);
        sourceCode.append("\").");
        sourceCode.append("createInstance(");
        CommonGenerator
                .processMethodArgumentsNames(sourceCode, command, (Object[]) createInstanceMethodCmd.getPayload()[3],
                                             generateHandler);
        sourceCode.append(");");
        sourceCode.append(System.getProperty("line.separator"));
    }
}
