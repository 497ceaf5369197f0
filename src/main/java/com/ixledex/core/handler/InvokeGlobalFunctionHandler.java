package com.ixledex.core.handler;

import com.ixledex.utils.Command;
import com.ixledex.utils.CommandType;

/**
 * ["pkg.Type.method", args...]: calls that static method.
 */
public class InvokeGlobalFunctionHandler extends AbstractHandler {
    private final int requiredArgumentsCount = 1;

    @Override
    Object process(Command command) throws Exception {
        validate(command, requiredArgumentsCount);
        return processOnType(command, CommandType.INVOKE_STATIC_METHOD);
    }

    /**
     * Splits "pkg.Type.member" in payload[0], finds the type as GET_TYPE does and hands
     * [type, member, rest of the payload...] to the handler of memberCommandType.
     */
    static Object processOnType(Command command, CommandType memberCommandType) throws Exception {
        Object[] payload = command.getPayload();
        String qualifiedName = payload[0].toString();
        int separator = qualifiedName.lastIndexOf('.');
        Object[] memberPayload = new Object[payload.length + 1];
        memberPayload[0] = Handler.HANDLERS.get(CommandType.GET_TYPE).process(
                new Command(command.getRuntimeName(), CommandType.GET_TYPE, qualifiedName.substring(0, separator)));
        memberPayload[1] = qualifiedName.substring(separator + 1);
        System.arraycopy(payload, 1, memberPayload, 2, payload.length - 1);
        return Handler.HANDLERS.get(memberCommandType).process(new Command(command.getRuntimeName(), memberCommandType, memberPayload));
    }
}
