/*
 * Unwraps nested Command objects down to the one a handler should act on. resolveForHandle walks
 * down payload slot 1 through PLUGIN_WRAPPER and CONTEXT_METADATA layers, optionally copying
 * header pairs from each metadata layer. resolveForInvoke then takes payload slot 0 of a
 * PASS_BY_VALUE command.
 */
package com.ixledex.utils.logging;

import com.ixledex.utils.Command;
import com.ixledex.utils.CommandType;

import java.util.Map;

public final class LogsCommandResolver {

    private LogsCommandResolver() {
    }

    public static Command resolveForInvoke(Command command) {
        if (command.getCommandType() == CommandType.PASS_BY_VALUE
                && command.getPayload().length > 0
                && command.getPayload()[0] instanceof Command) {
            // Unwraps one level only; a PASS_BY_VALUE nested inside the result is returned as it
            // is.
            return (Command) command.getPayload()[0];
        }
        return command;
    }

    public static Command resolveForHandle(Command command) {
        return resolveForHandle(command, null);
    }

    public static Command resolveForHandle(Command command, Map<String, String> headers) {
        Command current = command;
        while (current.getPayload().length > 1
                && current.getPayload()[1] instanceof Command
                && (current.getCommandType() == CommandType.PLUGIN_WRAPPER
                    || current.getCommandType() == CommandType.CONTEXT_METADATA)) {

            // Outer layers are read first, so an inner layer with the same header key overwrites
            // the outer value.
            if (headers != null && current.getCommandType() == CommandType.CONTEXT_METADATA) {
                readHeaders(current, headers);
            }
            current = (Command) current.getPayload()[1];
        }
        return resolveForInvoke(current);
    }

    private static void readHeaders(Command metadata, Map<String, String> headers) {
        if (!(metadata.getPayload()[0] instanceof Command)) {
            return;
        }
        Object[] pairs = ((Command) metadata.getPayload()[0]).getPayload();
        // Reads the payload as alternating key and value, skipping non-String pairs and an odd
        // trailing element; ["a","1","b",2,"c"] yields only a=1.
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            if (pairs[i] instanceof String && pairs[i + 1] instanceof String) {
                headers.put((String) pairs[i], (String) pairs[i + 1]);
            }
        }
    }
}
