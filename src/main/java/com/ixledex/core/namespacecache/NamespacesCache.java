package com.ixledex.core.namespacecache;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The namespaces GET_TYPE allows once any is enabled: a namespace allows the types of that package
 * and of the packages under it.
 */
public class NamespacesCache {
    private static final NamespacesCache INSTANCE = new NamespacesCache();
    private final Set<String> namespaces = ConcurrentHashMap.newKeySet();

    private NamespacesCache() {}

    public static NamespacesCache getInstance() {
        return INSTANCE;
    }

    public void cacheNamespace(String namespace) {
        namespaces.add(namespace);
    }

    public boolean isNamespaceCacheEmpty() {
        return namespaces.isEmpty();
    }

    public boolean isTypeAllowed(Class<?> type) {
        String packageName = type.getPackageName();
        for (String namespace : namespaces) {
            if (packageName.equals(namespace) || packageName.startsWith(namespace + ".")) {
                return true;
            }
        }
        return false;
    }

    public Set<String> getCachedNamespaces() {
        return namespaces;
    }
}
