/*
 * Emits a method body in braces. generateCommand returns its input unchanged. generateCode opens a
 * brace and passes the method command to the handler that handlers.SHARED_BODY_HANDLER maps to its
 * command type, which writes the statements; then it closes the brace.
 */
package com.ixledex.core.generator.handler.shared.body;

import com.ixledex.core.generator.handler.Handlers;
import com.ixledex.core.generator.handler.shared.IHandler;
import com.ixledex.utils.Command;

public class SharedBodyHandler implements IHandler {
    @Override
    public Object generateCommand(Object analyzedObject, Command parentCommand, Handlers handlers) {
        return analyzedObject;
    }

    @Override
    public void generateCode(StringBuilder existingStringBuilder, Command commonCommand, Object usedObject, Handlers handlers) {
        final Command methodCommand = (Command) usedObject;

        // Open method body
        existingStringBuilder.append("{");
        // The separator puts the delegated statements on their own line.
        existingStringBuilder.append(System.getProperty("line.separator"));

        // Delegate to the body handler for the command type
        handlers.SHARED_BODY_HANDLER.get(methodCommand.getCommandType()).generateCode(existingStringBuilder,
                commonCommand,
                methodCommand,
                handlers);

        // Close method body
        existingStringBuilder.append(System.getProperty("line.separator"));
        // No separator follows the closing brace, so whatever is appended next continues on this
        // line.
        existingStringBuilder.append("}");
    }
}
