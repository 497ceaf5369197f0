/*
 * Answers the value the AtomicReference in payload[0] holds at the moment of the call, which may
 * be null.
 */
package com.ixledex.core.handler;

import com.ixledex.utils.Command;

import java.util.concurrent.atomic.AtomicReference;

public class GetRefValueHandler extends AbstractHandler {
    private final int requiredArgumentsCount = 1;

    @Override
    Object process(Command command) {
        validate(command, requiredArgumentsCount);
        return ((AtomicReference<?>) command.getPayload()[0]).get();
    }
}
