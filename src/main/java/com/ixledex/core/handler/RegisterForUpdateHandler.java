package com.ixledex.core.handler;

import com.ixledex.utils.Command;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * [value, context uuid]: remembers the value for this thread's response, which carries a
 * VALUE_FOR_UPDATE command for it so the caller can update its copy.
 */
public class RegisterForUpdateHandler extends AbstractHandler {
    static final ThreadLocal<ConcurrentHashMap<UUID, Object>> invocationContexts = ThreadLocal.withInitial(ConcurrentHashMap::new);
    private final int requiredArgumentsCount = 2;

    @Override
    Object process(Command command) {
        validate(command, requiredArgumentsCount);
        Object value = command.getPayload()[0];
        invocationContexts.get().put(UUID.fromString(command.getPayload()[1].toString()), value);
        return value;
    }
}
