/*
 * Resolves the instance behind a VALUE_FOR_UPDATE command through ReferencesCache.
 */
package com.ixledex.core.handler;

import com.ixledex.core.referencecache.ReferencesCache;
import com.ixledex.utils.Command;

/**
 * [context uuid, instance reference uuid]: answers the referenced instance.
 */
public class ValueForUpdateHandler extends AbstractHandler {
    private final int requiredArgumentsCount = 2;

    @Override
    Object process(Command command) {
        validate(command, requiredArgumentsCount);
        // The context uuid in payload[0] is not read; a reference missing from the cache throws
        // IllegalArgumentException.
        return ReferencesCache.getInstance().resolveReference(command.getPayload()[1].toString());
    }
}
