package com.ixledex.utils;

import org.junit.jupiter.api.Test;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

import static com.ixledex.TestSupport.cmd;
import static com.ixledex.TestSupport.value;
import static com.ixledex.utils.CommandType.*;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class HandlerUtilsTest {
    public static class Overloads {
        public final String chosen;

        public Overloads(long value) {
            chosen = "long";
        }

        public Overloads(String value) {
            chosen = "String";
        }

        public static String f(long value) {
            return "long";
        }

        public static String f(Object value) {
            return "Object";
        }

        public static String g(long value) {
            return "long";
        }

        public static String g(double value) {
            return "double";
        }

        public static int sum(int[] values) {
            int sum = 0;
            for (int value : values) {
                sum += value;
            }
            return sum;
        }
    }

    private static Object call(String name, Object... arguments) throws Exception {
        Method method = HandlerUtils.findCompatibleMethod(Overloads.class, name, arguments);
        return method.invoke(null, HandlerUtils.prepareArgumentsForInvocation(method.getParameterTypes(), arguments));
    }

    @Test
    void closestOverloadWins() throws Exception {
        assertEquals("long", call("f", 1));
        assertEquals("Object", call("f", "text"));
        assertEquals("Object", call("f", (Object) null));
        assertEquals("append", HandlerUtils.findCompatibleMethod(StringBuilder.class, "append", new Object[] { "x" }).getName());

        Constructor<?> constructor = HandlerUtils.findCompatibleConstructor(Overloads.class, new Object[] { 3 });
        assertEquals("long", ((Overloads) constructor.newInstance(3)).chosen);
    }

    @Test
    void methodsOfNonPublicClassesAreCalledThroughTheirPublicDeclaration() {
        Command list = cmd(INVOKE_STATIC_METHOD, cmd(GET_TYPE, "java.util.Arrays"), "asList", cmd(ARRAY, 3, 11, 7));
        assertEquals(3, value(INVOKE_INSTANCE_METHOD, list, "size"));
        assertEquals(2, value(INVOKE_INSTANCE_METHOD, cmd(INVOKE_STATIC_METHOD, cmd(GET_TYPE, "java.util.List"), "of", "x", "y"), "size"));
        Command copies = cmd(INVOKE_STATIC_METHOD, cmd(GET_TYPE, "java.util.Collections"), "nCopies", 3, "ab");
        assertEquals("ab", value(INVOKE_GENERIC_METHOD, copies, "get", 1));
    }

    @Test
    void boxedArraysFillPrimitiveArrays() throws Exception {
        assertEquals(6, call("sum", (Object) new Integer[] { 1, 2, 3 }));
    }

    @Test
    void tiesAndMissesAreReported() {
        IllegalArgumentException ambiguous = assertThrows(IllegalArgumentException.class, () -> call("g", 1));
        assertEquals(true, ambiguous.getMessage().startsWith("Ambiguous match found for method 'g'"));
        assertThrows(NoSuchMethodException.class, () -> call("f", 1, 2));
        assertThrows(NoSuchMethodException.class, () -> HandlerUtils.findCompatibleConstructor(Overloads.class, new Object[] { 1.5 }));
    }
}
