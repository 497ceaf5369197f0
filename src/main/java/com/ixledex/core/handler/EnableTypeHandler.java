/*
 * Adds the string form of each payload item to the type cache and answers 0. At least one item is
 * required.
 */
package com.ixledex.core.handler;

import com.ixledex.core.typecache.TypesCache;
import com.ixledex.utils.Command;

public class EnableTypeHandler extends AbstractHandler {
    private final int requiredArgumentsCount = 1;

    @Override
    Object process(Command command) {
        validate(command, requiredArgumentsCount);
        // A null item throws at toString, leaving earlier types cached.
        for (Object typeName : command.getPayload()) {
            TypesCache.getInstance().cacheType(typeName.toString());
        }
        return 0;
    }
}
