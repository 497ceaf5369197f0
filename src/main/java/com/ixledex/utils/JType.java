package com.ixledex.utils;

/**
 * The core types: their values pass between runtimes as they are, so generated code casts them
 * instead of wrapping them.
 */
public enum JType {
    BOOLEAN(boolean.class),
    BYTE(byte.class),
    CHAR(char.class),
    SHORT(short.class),
    INT(int.class),
    LONG(long.class),
    FLOAT(float.class),
    DOUBLE(double.class),
    VOID(void.class),
    BOOLEAN_OBJECT(Boolean.class),
    BYTE_OBJECT(Byte.class),
    CHARACTER_OBJECT(Character.class),
    SHORT_OBJECT(Short.class),
    INTEGER_OBJECT(Integer.class),
    LONG_OBJECT(Long.class),
    FLOAT_OBJECT(Float.class),
    DOUBLE_OBJECT(Double.class),
    STRING(String.class);

    private final Class<?> type;

    JType(Class<?> type) {
        this.type = type;
    }

    public Class<?> getType() {
        return type;
    }

    /**
     * The constant for a core type, or null for any other type.
     */
    public static JType of(Class<?> type) {
        for (JType jType : values()) {
            if (jType.type == type) {
                return jType;
            }
        }
        return null;
    }
}
