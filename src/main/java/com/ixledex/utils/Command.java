package com.ixledex.utils;

import java.util.Arrays;

/**
 * One command of the protocol: the runtime it belongs to, what to do and its arguments. Payload
 * items may be commands themselves; handlers carry those out first.
 */
public class Command {
    private final RuntimeName runtimeName;
    private final CommandType commandType;
    private final Object[] payload;

    public Command(RuntimeName runtimeName, CommandType commandType, Object... payload) {
        this.runtimeName = runtimeName;
        this.commandType = commandType;
        this.payload = payload;
    }

    public static Command createResponse(Object response, RuntimeName runtimeName) {
        return new Command(runtimeName, CommandType.VALUE, new Object[] { response });
    }

    public static Command createReference(String uuid, RuntimeName runtimeName) {
        return new Command(runtimeName, CommandType.REFERENCE, new Object[] { uuid });
    }

    public RuntimeName getRuntimeName() {
        return runtimeName;
    }

    public CommandType getCommandType() {
        return commandType;
    }

    public Object[] getPayload() {
        return payload;
    }

    /**
     * Returns a new command with the argument appended; this one stays as it is.
     */
    public Command addArgToPayload(Object arg) {
        Object[] newPayload = Arrays.copyOf(payload, payload.length + 1);
        newPayload[payload.length] = arg;
        return new Command(runtimeName, commandType, newPayload);
    }

    @Override
    public String toString() {
        return "Command{" + runtimeName + ", " + commandType + ", payload=" + Arrays.deepToString(payload) + "}";
    }
}
