/*
 * Adds the string form of each payload item to the namespace cache and answers 0. At least one
 * item is required.
 */
package com.ixledex.core.handler;

import com.ixledex.core.namespacecache.NamespacesCache;
import com.ixledex.utils.Command;

public class EnableNamespaceHandler extends AbstractHandler {
    private final int requiredArgumentsCount = 1;

    @Override
    Object process(Command command) {
        validate(command, requiredArgumentsCount);
        // A null item throws at toString, leaving earlier items cached.
        for (Object namespace : command.getPayload()) {
            NamespacesCache.getInstance().cacheNamespace(namespace.toString());
        }
        return 0;
    }
}
