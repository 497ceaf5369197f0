package com.ixledex.core.handler;

import java.lang.reflect.Array;

/**
 * Reads and writes array elements by one index or by one index a dimension. The indexes come as
 * separate numbers or as one array of numbers.
 */
public class ArrayIndexHelper {
    private ArrayIndexHelper() {}

    public static Object[] normalizeIndexes(Object[] indexes) {
        if (indexes.length == 1 && indexes[0] != null && indexes[0].getClass().isArray()) {
            Object[] spread = new Object[Array.getLength(indexes[0])];
            for (int i = 0; i < spread.length; i++) {
                spread[i] = Array.get(indexes[0], i);
            }
            return spread;
        }
        return indexes;
    }

    public static Object getElement(Object array, Object[] indexes) {
        Object current = array;
        for (Object index : normalizeIndexes(indexes)) {
            current = Array.get(current, ((Number) index).intValue());
        }
        return current;
    }

    public static void setElement(Object array, Object[] indexes, Object value) {
        Object[] normalized = normalizeIndexes(indexes);
        Object[] parentIndexes = new Object[normalized.length - 1];
        System.arraycopy(normalized, 0, parentIndexes, 0, parentIndexes.length);
        Object parent = getElement(array, parentIndexes);
        Array.set(parent, ((Number) normalized[normalized.length - 1]).intValue(), value);
    }
}
