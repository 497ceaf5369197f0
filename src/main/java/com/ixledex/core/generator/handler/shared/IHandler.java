package com.ixledex.core.generator.handler.shared;

import com.ixledex.core.generator.handler.Handlers;
import com.ixledex.utils.Command;

/**
 * One step of library generation: turns an analysed object into a command, and a command into
 * source code.
 */
public interface IHandler {
    Object generateCommand(Object analyzedObject, Command parentCommand, Handlers handlers);

    void generateCode(StringBuilder code, Command commonCommand, Object usedObject, Handlers handlers);
}
