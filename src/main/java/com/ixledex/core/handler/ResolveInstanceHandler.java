/*
 * Answers the object cached under the reference text in payload[0]; an unknown reference makes
 * ReferencesCache throw IllegalArgumentException.
 */
package com.ixledex.core.handler;

import com.ixledex.core.referencecache.ReferencesCache;
import com.ixledex.utils.Command;

public class ResolveInstanceHandler extends AbstractHandler {
    private final int requiredArgumentsCount = 1;

    @Override
    Object process(Command command) {
        validate(command, requiredArgumentsCount);
        return ReferencesCache.getInstance().resolveReference(command.getPayload()[0].toString());
    }
}
