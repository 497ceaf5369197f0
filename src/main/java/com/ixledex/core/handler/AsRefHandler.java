package com.ixledex.core.handler;

import com.ixledex.utils.Command;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Wraps a value in a holder that a called method can read and set.
 */
public class AsRefHandler extends AbstractHandler {
    private final int requiredArgumentsCount = 1;

    @Override
    Object process(Command command) {
        validate(command, requiredArgumentsCount);
        return new AtomicReference<>(command.getPayload()[0]);
    }
}
