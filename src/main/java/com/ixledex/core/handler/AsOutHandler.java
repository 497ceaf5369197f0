package com.ixledex.core.handler;

import com.ixledex.utils.Command;

import java.lang.reflect.Array;
import java.util.concurrent.atomic.AtomicReference;

/**
 * A holder for a value the called method sets, starting at the type's default value.
 */
public class AsOutHandler extends AbstractHandler {
    private final int requiredArgumentsCount = 1;

    @Override
    Object process(Command command) {
        validate(command, requiredArgumentsCount);
        // The single element of a new array is the type's default: null, zero or false.
        return new AtomicReference<>(Array.get(Array.newInstance((Class<?>) command.getPayload()[0], 1), 0));
    }
}
