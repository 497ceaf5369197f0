package com.ixledex.utils;

public class TypesHandler {
    private TypesHandler() {}

    /**
     * True for the values that travel as they are: null, text and the boxed primitives.
     */
    public static boolean isPrimitiveOrNull(Object value) {
        return value == null || value instanceof String || value instanceof Boolean || value instanceof Character
                || value instanceof Integer || value instanceof Long || value instanceof Short
                || value instanceof Byte || value instanceof Double || value instanceof Float;
    }
}
