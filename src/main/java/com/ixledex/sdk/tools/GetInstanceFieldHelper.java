/*
 * Reads field values recorded by SET_INSTANCE_FIELD commands, whose payload is [target, field
 * name, value]. tryGetFieldValue follows only a straight chain of field sets and reports known or
 * unknown. getFieldValue searches more widely, through ARRAY items and down the first payload of
 * other commands, and returns the raw value or null. Names and values wrapped in VALUE commands
 * are compared and returned unwrapped.
 */
package com.ixledex.sdk.tools;

import com.ixledex.utils.Command;
import com.ixledex.utils.CommandType;

public final class GetInstanceFieldHelper {

    private GetInstanceFieldHelper() {}

    /**
     * The walk starts from the outermost set, so the latest set of a field wins. For example,
     * SET(SET(o,"x",1),"x",2) gives 2 for "x". The first command that is not a field set ends the
     * walk with unknown.
     */
    public static LocalValueLookup tryGetFieldValue(Command command, String fieldName) {
        Command current = command;

        while (current != null &&
               current.getCommandType() == CommandType.SET_INSTANCE_FIELD &&
               current.getPayload() != null &&
               current.getPayload().length >= 3) {
            Object name = getPayloadValue(current.getPayload()[1]);
            if (name instanceof String && fieldName.equals(name)) {
                return unwrapValue(current.getPayload()[2]);
            }

            Object target = current.getPayload()[0];
            current = target instanceof Command
                ? (Command) target
                : null;
        }

        return LocalValueLookup.unknown();
    }

    /**
     * Depth-first search where null means not found, so a field set to null cannot be told apart
     * from a missing one. A field set for another name falls through to the search of its target
     * in payload[0].
     */
    public static Object getFieldValue(Command command, String fieldName) {
        if (command == null || command.getPayload() == null || command.getPayload().length == 0) {
            return null;
        }

        if (command.getCommandType() == CommandType.SET_INSTANCE_FIELD &&
            command.getPayload().length >= 3) {
            Object name = getPayloadValue(command.getPayload()[1]);
            if (name instanceof String && fieldName.equals(name)) {
                return getPayloadValue(command.getPayload()[2]);
            }
        }

        if (command.getCommandType() == CommandType.ARRAY) {
            // ARRAY items are searched in order, and the first non-null result wins.
            for (Object item : command.getPayload()) {
                if (item instanceof Command) {
                    Object result = getFieldValue((Command) item, fieldName);
                    if (result != null) {
                        return result;
                    }
                }
            }

            return null;
        }

        Object firstPayload = command.getPayload()[0];
        return firstPayload instanceof Command
            ? getFieldValue((Command) firstPayload, fieldName)
            : null;
    }

    private static Object getPayloadValue(Object payloadItem) {
        if (payloadItem instanceof Command) {
            Command payloadCommand = (Command) payloadItem;
            if (payloadCommand.getCommandType() == CommandType.VALUE &&
                payloadCommand.getPayload().length > 0) {
                return payloadCommand.getPayload()[0];
            }
        }

        return payloadItem;
    }

    /**
     * An empty VALUE command is reported as unknown. Any other value, null included, is known.
     */
    private static LocalValueLookup unwrapValue(Object payloadItem) {
        Object value = getPayloadValue(payloadItem);

        if (value instanceof Command) {
            Command command = (Command) value;
            if (command.getCommandType() == CommandType.VALUE &&
                command.getPayload().length == 0) {
                return LocalValueLookup.unknown();
            }
        }

        return LocalValueLookup.known(value);
    }
}
