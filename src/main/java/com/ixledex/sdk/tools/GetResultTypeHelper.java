/*
 * Derives a type name for the result of a command tree. The search is depth-first through command
 * payloads and Java arrays, and the first result that is not null wins. The name comes from the
 * first GET_RESULT_TYPE, GET_TYPE or COMPLEX_VALUE_TYPE command found. Each ARRAY command or Java
 * array passed on the way adds one "[]" to it.
 */
package com.ixledex.sdk.tools;

import com.ixledex.utils.Command;
import com.ixledex.utils.CommandType;

import java.lang.reflect.Array;

public final class GetResultTypeHelper {

    private GetResultTypeHelper() {}

    public static String getResultType(Command command) {
        return resolveResultType(command, 0);
    }

    /**
     * Only Commands and Java arrays are searched; any other node gives null.
     */
    private static String resolveResultType(Object node, int depth) {
        if (node instanceof Command) {
            return resolveCommandResultType((Command) node, depth);
        }
        if (node != null && node.getClass().isArray()) {
            return resolveRawArrayResultType(node, depth);
        }

        return null;
    }

    /**
     * A type command ends the search at its first payload item that is not null. A String item is
     * the name. Any other item is resolved further, and a null result from it is final even when
     * later items hold a String, so item order matters.
     */
    private static String resolveCommandResultType(Command command, int depth) {
        if (command == null || command.getPayload() == null || command.getPayload().length == 0) {
            return null;
        }
        
        if (command.getCommandType() == CommandType.GET_RESULT_TYPE ||
            command.getCommandType() == CommandType.GET_TYPE ||
            command.getCommandType() == CommandType.COMPLEX_VALUE_TYPE) {
            for (Object item : command.getPayload()) {
                Object val = getPayloadValue(item);
                if (val instanceof String) {
                    return applyArrayDepth((String) val, depth);
                }
                if (val != null) {
                    return resolveResultType(val, depth);
                }
            }
            return null;
        }

        if (command.getCommandType() == CommandType.ARRAY) {
            // Each ARRAY command adds one array level. For example, ARRAY[ARRAY[GET_TYPE("Foo")]]
            // gives "Foo[][]".
            return resolvePayloadResultType(command.getPayload(), depth + 1);
        }

        // Any other command is followed through its first payload item at the same depth.
        return resolveResultType(command.getPayload()[0], depth);
    }

    private static String resolvePayloadResultType(Object[] payload, int depth) {
        for (Object item : payload) {
            String result = resolveResultType(item, depth);
            if (result != null) {
                return result;
            }
        }

        return null;
    }

    /**
     * A raw Java array adds one level, just as an ARRAY command does.
     */
    private static String resolveRawArrayResultType(Object array, int depth) {
        int length = Array.getLength(array);
        int nextDepth = depth + 1;
        for (int i = 0; i < length; i++) {
            Object item = Array.get(array, i);
            String result = resolveResultType(item, nextDepth);
            if (result != null) {
                return result;
            }
        }

        return null;
    }

    /**
     * For example, "Foo" at depth 2 becomes "Foo[][]". Depth 0 returns the name unchanged.
     */
    private static String applyArrayDepth(String typeName, int depth) {
        if (depth <= 0) {
            return typeName;
        }
        StringBuilder builder = new StringBuilder(typeName.length() + depth * 2);
        builder.append(typeName);
        for (int i = 0; i < depth; i++) {
            builder.append("[]");
        }
        return builder.toString();
    }

    /**
     * Strips one VALUE layer, so a wrapped String counts as a type name.
     */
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
}
