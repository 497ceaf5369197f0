package com.ixledex.core.handler;

import com.ixledex.utils.Command;
import com.ixledex.utils.exceptions.JavonetArgumentsMismatchException;

public abstract class AbstractHandler {

    abstract Object process(Command command) throws Exception;

    /**
     * Carries out each payload item that is a command, puts its result in its place, then
     * processes the command. The caller's command is left as it was.
     */
    Object handleCommand(Command command) throws Exception {
        Object[] payload = command.getPayload().clone();
        for (int i = 0; i < payload.length; i++) {
            if (payload[i] instanceof Command) {
                Command nested = (Command) payload[i];
                payload[i] = Handler.HANDLERS.get(nested.getCommandType()).handleCommand(nested);
            }
        }
        return process(new Command(command.getRuntimeName(), command.getCommandType(), payload));
    }

    void validate(Command command, int requiredArgumentsCount) {
        if (command.getPayload().length < requiredArgumentsCount) {
            throw new JavonetArgumentsMismatchException(command.getCommandType().name(), requiredArgumentsCount);
        }
    }
}
