/*
 * Answers the result of the Future in the only payload item, blocking the handling thread until
 * that future completes.
 */
package com.ixledex.core.handler;

import com.ixledex.utils.Command;

import java.util.concurrent.Future;

public class GetAsyncOperationResultHandler extends AbstractHandler {
    private final int requiredArgumentsCount = 1;

    @Override
    Object process(Command command) throws Exception {
        validate(command, requiredArgumentsCount);
        return ((Future<?>) command.getPayload()[0]).get();
    }
}
