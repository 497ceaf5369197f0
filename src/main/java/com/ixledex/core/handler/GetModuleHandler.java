/*
 * Answers the named module from the boot layer, the modules the JVM started with.
 */
package com.ixledex.core.handler;

import com.ixledex.utils.Command;

public class GetModuleHandler extends AbstractHandler {
    private final int requiredArgumentsCount = 1;

    @Override
    Object process(Command command) {
        validate(command, requiredArgumentsCount);
        String moduleName = command.getPayload()[0].toString();
        // Modules of other layers are not searched, so an unknown name ends in
        // IllegalArgumentException rather than null.
        return ModuleLayer.boot().findModule(moduleName)
                .orElseThrow(() -> new IllegalArgumentException("Module " + moduleName + " not found in the boot layer"));
    }
}
