/*
 * Converts a value to a target type, with each branch tried in turn: a String target takes any
 * value, including null, as its text.
 */
package com.ixledex.core.handler;

import com.ixledex.utils.Command;

import java.lang.invoke.MethodType;

/**
 * Converts numbers between the numeric types, text to numbers and booleans, and anything to text.
 */
public class ConvertTypeHandler extends AbstractHandler {
    private final int requiredArgumentsCount = 2;

    @Override
    Object process(Command command) throws Exception {
        validate(command, requiredArgumentsCount);
        // Wrapping and unwrapping the type gives both forms: int or Integer yields Integer and
        // int, while a class such as String stays itself in both.
        MethodType type = MethodType.methodType((Class<?>) command.getPayload()[0]);
        Class<?> boxedType = type.wrap().returnType();
        Class<?> primitiveType = type.unwrap().returnType();
        Object value = command.getPayload()[1];

        if (boxedType == String.class) {
            return String.valueOf(value);
        }
        // Boolean and char are excluded here because their boxes are not Numbers.
        if (value instanceof Number && primitiveType.isPrimitive() && Number.class.isAssignableFrom(boxedType)) {
            // e.g. int -> intValue(), double -> doubleValue()
            return Number.class.getMethod(primitiveType.getName() + "Value").invoke(value);
        }
        // With int, the text "42" becomes Integer.valueOf("42"). char is skipped because Character
        // has no valueOf(String).
        if (value instanceof String && primitiveType.isPrimitive() && boxedType != Character.class) {
            return boxedType.getMethod("valueOf", String.class).invoke(null, value);
        }
        // Anything else must already be of the boxed type, so the number 1 with boolean fails.
        return boxedType.cast(value);
    }
}
