/*
 * Maps random UUID text to objects handed out as references: cacheReference stores and names one,
 * resolveReference looks it up, deleteReference drops it.
 */
package com.ixledex.core.referencecache;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds the objects handed to callers as references, under the UUID text each was given.
 */
public class ReferencesCache {
    private static final ReferencesCache INSTANCE = new ReferencesCache();
    /**
     * A ConcurrentHashMap lets handlers on different threads share it, and it rejects null values,
     * so a null reference cannot be cached.
     */
    private final Map<String, Object> references = new ConcurrentHashMap<>();

    private ReferencesCache() {}

    public static ReferencesCache getInstance() {
        return INSTANCE;
    }

    /**
     * Each call makes a new key, so caching the same object twice yields two references.
     */
    public String cacheReference(Object reference) {
        String uuid = UUID.randomUUID().toString();
        references.put(uuid, reference);
        return uuid;
    }

    public Object resolveReference(String uuid) {
        Object reference = references.get(uuid);
        if (reference == null) {
            throw new IllegalArgumentException("No object is cached under reference " + uuid);
        }
        return reference;
    }

    public boolean deleteReference(String uuid) {
        return references.remove(uuid) != null;
    }
}
