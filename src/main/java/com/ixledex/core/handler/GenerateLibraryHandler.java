/*
 * Checks the command against a required count of one, then gives its first payload entry, cast to
 * String, to a new GeneratorHandler and returns the analysis result.
 */
package com.ixledex.core.handler;

import com.ixledex.core.generator.handler.GeneratorHandler;
import com.ixledex.utils.Command;

public class GenerateLibraryHandler extends AbstractHandler {
    private final int requiredArgumentsCount = 1;

    @Override
    Object process(Command command) throws Exception {
        validate(command, requiredArgumentsCount);

        GeneratorHandler generatorHandler = new GeneratorHandler();
        return generatorHandler.analyze((String) command.getPayload()[0]);
    }
}
