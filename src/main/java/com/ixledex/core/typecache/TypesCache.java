/*
 * Singleton set of type names; isTypeAllowed matches a class by its exact getName, so a nested
 * class needs the $ form, e.g. "java.util.Map$Entry".
 */
package com.ixledex.core.typecache;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The types GET_TYPE allows once any is enabled: an entry allows exactly that type.
 */
public class TypesCache {
    private static final TypesCache INSTANCE = new TypesCache();
    private final Set<String> types = ConcurrentHashMap.newKeySet();

    private TypesCache() {}

    public static TypesCache getInstance() {
        return INSTANCE;
    }

    public void cacheType(String typeName) {
        types.add(typeName);
    }

    public boolean isTypeCacheEmpty() {
        return types.isEmpty();
    }

    /**
     * No package or prefix matching: allowing java.util.List does not allow java.util.ArrayList.
     */
    public boolean isTypeAllowed(Class<?> type) {
        return types.contains(type.getName());
    }

    public Set<String> getCachedTypes() {
        return types;
    }
}
