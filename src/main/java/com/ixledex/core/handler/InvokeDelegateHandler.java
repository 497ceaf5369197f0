/*
 * Calls the delegate in payload[0], such as one built by GetStaticMethodAsDelegateHandler, with
 * the remaining payload items as its argument array.
 */
package com.ixledex.core.handler;

import com.ixledex.utils.Command;

import java.util.Arrays;
import java.util.function.Function;

public class InvokeDelegateHandler extends AbstractHandler {
    private final int requiredArgumentsCount = 1;

    @Override
    @SuppressWarnings("unchecked")
    Object process(Command command) {
        validate(command, requiredArgumentsCount);
        Function<Object[], Object> delegate = (Function<Object[], Object>) command.getPayload()[0];
        // A payload holding only the delegate passes an empty array.
        return delegate.apply(Arrays.copyOfRange(command.getPayload(), 1, command.getPayload().length));
    }
}
