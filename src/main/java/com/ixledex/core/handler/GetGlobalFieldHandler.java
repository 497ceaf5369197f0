/*
 * Reads a static field named by one dotted path: processOnType splits off the last segment as the
 * field name and hands the type and name to GET_STATIC_FIELD.
 */
package com.ixledex.core.handler;

import com.ixledex.utils.Command;
import com.ixledex.utils.CommandType;

/**
 * ["pkg.Type.FIELD"]: answers that static field.
 */
public class GetGlobalFieldHandler extends AbstractHandler {
    private final int requiredArgumentsCount = 1;

    @Override
    Object process(Command command) throws Exception {
        validate(command, requiredArgumentsCount);
        return InvokeGlobalFunctionHandler.processOnType(command, CommandType.GET_STATIC_FIELD);
    }
}
