/*
 * Builds a typed Java array from the payload values. inferComponentType folds commonType over the
 * non-null values to choose one element class. The array is created with that class, and each
 * value passes through convertValue so that it fits. For example, [1, 2.5] finds Integer and
 * Double, picks Double, and yields Double[] {1.0, 2.5}. If no common class exists, the result is
 * an Object[] that holds the values as given.
 */
package com.ixledex.core.handler;

import com.ixledex.utils.Command;

public class ArrayHandler extends AbstractHandler {
    @Override
    Object process(Command command) throws Exception {
        // An empty payload returns an empty Object[] at once, with no type inference.
        if (command.getPayload().length == 0) {
            return new Object[0];
        }

        Class<?> componentType = inferComponentType(command.getPayload());
        // The component type comes from value.getClass(), so it is a wrapper or reference class
        // and never a primitive; null elements therefore can be stored.
        Object processedArray = java.lang.reflect.Array.newInstance(componentType, command.getPayload().length);
        for (int i = 0; i < command.getPayload().length; i++) {
            java.lang.reflect.Array.set(processedArray, i, convertValue(command.getPayload()[i], componentType));
        }

        return processedArray;
    }

    private static Class<?> inferComponentType(Object[] values) {
        Class<?> componentType = null;
        for (Object value : values) {
            // Nulls do not affect the element type. An all-null payload falls through to
            // Object.class and gives an Object[] of nulls.
            if (value == null) {
                continue;
            }

            // Pairwise fold: [short, int, long] goes Short, then Integer, then Long.
            componentType = componentType == null ? value.getClass() : commonType(componentType, value.getClass());
        }
        return componentType == null ? Object.class : componentType;
    }

    private static Class<?> commonType(Class<?> first, Class<?> second) {
        if (first.equals(second)) {
            return first;
        }

        // Arrays are merged by their component types, and the array class is rebuilt from the
        // merged component. For example, int[] with long[] merges int and long to Long and gives
        // Long[], so the outer array becomes Long[][].
        if (first.isArray() && second.isArray()) {
            Class<?> componentType = commonType(first.getComponentType(), second.getComponentType());
            return java.lang.reflect.Array.newInstance(componentType, 0).getClass();
        }

        // Boxing lets primitive component types from nested arrays compare with wrapper classes,
        // so int and Integer both count as Integer.
        Class<?> boxedFirst = box(first);
        Class<?> boxedSecond = box(second);
        if (java.lang.Number.class.isAssignableFrom(boxedFirst)
                && java.lang.Number.class.isAssignableFrom(boxedSecond)) {
            return widestNumericType(boxedFirst, boxedSecond);
        }

        // One class is the supertype of the other, so the wider class is kept; for example,
        // ArrayList with Object gives Object.
        if (boxedFirst.isAssignableFrom(boxedSecond)) {
            return boxedFirst;
        }

        if (boxedSecond.isAssignableFrom(boxedFirst)) {
            return boxedSecond;
        }

        // Fallback for mixed payloads.
        return Object.class;
    }

    /**
     * Values that already fit are returned unchanged. Nested arrays are copied into a new array of
     * the target component type, element by element. Numbers are converted through the matching
     * xxxValue method, which can lose precision or truncate; for example, 3.7 becomes 3 when the
     * target is Integer.
     */
    private static Object convertValue(Object value, Class<?> targetType) {
        if (value == null || targetType.isInstance(value)) {
            return value;
        }

        // Array.get boxes each primitive element, so an int[] {1, 2} becomes Long[] {1L, 2L} when
        // the target is Long[].
        if (targetType.isArray() && value.getClass().isArray()) {
            int length = java.lang.reflect.Array.getLength(value);
            Class<?> targetComponentType = targetType.getComponentType();
            Object converted = java.lang.reflect.Array.newInstance(targetComponentType, length);
            for (int i = 0; i < length; i++) {
                java.lang.reflect.Array.set(converted, i, convertValue(java.lang.reflect.Array.get(value, i), targetComponentType));
            }
            return converted;
        }

        Class<?> boxedTargetType = box(targetType);
        if (value instanceof java.lang.Number && java.lang.Number.class.isAssignableFrom(boxedTargetType)) {
            java.lang.Number number = (java.lang.Number) value;
            if (boxedTargetType == java.lang.Double.class) {
                return number.doubleValue();
            }
            if (boxedTargetType == java.lang.Float.class) {
                return number.floatValue();
            }
            if (boxedTargetType == java.lang.Long.class) {
                return number.longValue();
            }
            if (boxedTargetType == java.lang.Integer.class) {
                return number.intValue();
            }
            if (boxedTargetType == java.lang.Short.class) {
                return number.shortValue();
            }
            if (boxedTargetType == java.lang.Byte.class) {
                return number.byteValue();
            }
        }

        // Non-numeric values, and numbers whose target is not one of the six wrappers, come back
        // unchanged.
        return value;
    }

    /**
     * Picks the wider type in the order Double, Float, Long, Integer, Short, Byte; for example,
     * Short with Long gives Long. Byte is reached only when both are Byte.
     */
    private static Class<?> widestNumericType(Class<?> first, Class<?> second) {
        // BigDecimal, BigInteger and other numbers outside java.lang keep their values in a Number[].
        if (!first.getPackageName().equals("java.lang") || !second.getPackageName().equals("java.lang")) {
            return java.lang.Number.class;
        }
        if (first == java.lang.Double.class || second == java.lang.Double.class) {
            return java.lang.Double.class;
        }
        if (first == java.lang.Float.class || second == java.lang.Float.class) {
            return java.lang.Float.class;
        }
        if (first == java.lang.Long.class || second == java.lang.Long.class) {
            return java.lang.Long.class;
        }
        if (first == java.lang.Integer.class || second == java.lang.Integer.class) {
            return java.lang.Integer.class;
        }
        if (first == java.lang.Short.class || second == java.lang.Short.class) {
            return java.lang.Short.class;
        }
        return java.lang.Byte.class;
    }

    /**
     * Maps a primitive class to its wrapper and returns any other class, including void,
     * unchanged.
     */
    private static Class<?> box(Class<?> type) {
        if (!type.isPrimitive()) {
            return type;
        }
        if (type == double.class) {
            return java.lang.Double.class;
        }
        if (type == float.class) {
            return java.lang.Float.class;
        }
        if (type == long.class) {
            return java.lang.Long.class;
        }
        if (type == int.class) {
            return java.lang.Integer.class;
        }
        if (type == short.class) {
            return java.lang.Short.class;
        }
        if (type == byte.class) {
            return java.lang.Byte.class;
        }
        if (type == boolean.class) {
            return java.lang.Boolean.class;
        }
        if (type == char.class) {
            return java.lang.Character.class;
        }
        return type;
    }
}
