/*
 * Appends a parenthesized typed parameter list, or a bare comma-separated name list, to a
 * caller-owned StringBuilder, delegating each type and name to shared handlers looked up by
 * SharedHandlerType.
 */
package com.ixledex.core.generator.internal;

import com.ixledex.core.generator.handler.Handlers;
import com.ixledex.utils.Command;

public abstract class CommonGenerator {

    /**
     * Generate method`s arguments code
     */
    public static void processMethodArguments(StringBuilder code, Command command, Object[] types, Object[] names, Handlers handlers) {
        code.append("(");

        // The loop is bounded by names, so types needs at least as many entries; empty names
        // yields just "()".
        for (int i = 0; i < names.length; i++) {
            final Object type = types[i];
            final Object name = names[i];

            // Each argument is rendered type first, then name; this method inserts nothing between
            // them.
            handlers.SHARED_HANDLER.get(SharedHandlerType.TYPE).generateCode(code, command, type, handlers);
            handlers.SHARED_HANDLER.get(SharedHandlerType.ARGUMENT_NAME).generateCode(code, command, name, handlers);

            if (i < (names.length - 1)) {
                code.append(", ");
            }
        }

        code.append(")");
    }

    /**
     * Generate argument names comma-separated list
     */
    public static void processMethodArgumentsNames(StringBuilder code, Command command, Object[] names, Handlers handlers) {
        // With one name no comma is added; with an empty array nothing is appended.
        for (int i = 0; i < names.length; i++) {
            final Object name = names[i];
            handlers.SHARED_HANDLER.get(SharedHandlerType.ARGUMENT_NAME).generateCode(code, command, name, handlers);

            if (i < (names.length - 1)) {
                code.append(", ");
            }
        }
    }
}
