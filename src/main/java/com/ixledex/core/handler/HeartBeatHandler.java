package com.ixledex.core.handler;

import com.ixledex.utils.Command;

/**
 * Answers the value it was sent, so the caller can match its beat.
 */
public class HeartBeatHandler extends AbstractHandler {
    private final int requiredArgumentsCount = 1;

    @Override
    Object process(Command command) {
        validate(command, requiredArgumentsCount);
        return command.getPayload()[0];
    }
}
