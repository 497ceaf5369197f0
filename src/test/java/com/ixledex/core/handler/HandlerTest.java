/*
 * Drives the command handler end to end through TestSupport: each command is built as the calling
 * runtime would build it, passed to Handler.handleCommand, and its response checked. Commands
 * nest, so a target or argument may be a command that runs first. An object result comes back as a
 * REFERENCE whose uuid later commands reuse. Failures are checked as EXCEPTION responses that name
 * the exception class and the failed command type.
 */
package com.ixledex.core.handler;

import com.ixledex.TestSupport;
import com.ixledex.utils.Command;
import com.ixledex.utils.CommandType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import static com.ixledex.TestSupport.cmd;
import static com.ixledex.TestSupport.run;
import static com.ixledex.TestSupport.value;
import static com.ixledex.utils.CommandType.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class HandlerTest {
    /**
     * A public static nested class with public fields, so the handler can create it and get or set
     * its fields by name. created is the static case, and inner lets PASS_BY_VALUE nest one Point
     * inside another.
     */
    public static class Point {
        public static int created;
        public int x;
        public String label;
        public Point inner;
    }

    /**
     * Builds a GET_TYPE command without running it, so it can nest as a target that the handler
     * resolves first.
     */
    private static Command type(String name) {
        return cmd(GET_TYPE, name);
    }

    /**
     * The EXCEPTION payload carries the exception class name at 0 and the failed command type's
     * name at 2. The whole response serves as the failure message.
     */
    private static void assertException(Command response, String exceptionType, CommandType failedCommand) {
        assertEquals(EXCEPTION, response.getCommandType(), response.toString());
        assertEquals(exceptionType, response.getPayload()[0]);
        assertEquals(failedCommand.name(), response.getPayload()[2]);
    }

    @Test
    void nestedCommandsInTargetAndArgumentsRunFirst() {
        // max is only built here; it runs inside each command that holds it, giving 9.
        Command max = cmd(INVOKE_STATIC_METHOD, type("java.lang.Math"), "max", 3, 9);
        // List.of(9) is not among the types that travel as values, so the handler answers a
        // REFERENCE.
        Command list = run(INVOKE_STATIC_METHOD, type("java.util.List"), "of", max);
        assertEquals(REFERENCE, list.getCommandType());
        assertEquals("[9]", value(INVOKE_INSTANCE_METHOD, list, "toString"));
        // With CREATE_INSTANCE as the target, a new ArrayList is made first and then add(9) runs
        // on it.
        assertEquals(true, value(INVOKE_INSTANCE_METHOD, cmd(CREATE_INSTANCE, type("java.util.ArrayList")), "add", max));
    }

    @Test
    void referencesResolveUntilDestructed() {
        Command list = run(CREATE_INSTANCE, type("java.util.ArrayList"));
        // Item 0 of a REFERENCE is the uuid that later REFERENCE commands resolve.
        String uuid = (String) list.getPayload()[0];
        assertEquals(0, value(INVOKE_INSTANCE_METHOD, cmd(REFERENCE, uuid), "size"));
        // The first destruct answers true and a second answers false; after that, the uuid no
        // longer resolves.
        assertEquals(true, value(DESTRUCT_REFERENCE, uuid));
        assertEquals(false, value(DESTRUCT_REFERENCE, uuid));
        assertException(run(REFERENCE, uuid), "java.lang.IllegalArgumentException", REFERENCE);
    }

    @Test
    void failuresAnswerExceptionCommands() {
        assertException(run(GET_TYPE, "no.such.Type"), "java.lang.ClassNotFoundException", GET_TYPE);
        // SET_INSTANCE_FIELD without a value has too few arguments, so it fails with the arguments
        // mismatch exception.
        assertException(run(SET_INSTANCE_FIELD, cmd(CREATE_INSTANCE, type(Point.class.getName())), "x"),
                "com.ixledex.utils.exceptions.JavonetArgumentsMismatchException", SET_INSTANCE_FIELD);
        // the cause thrown by the called method, not the reflective wrapper
        assertException(run(INVOKE_STATIC_METHOD, type("java.lang.Integer"), "parseInt", "x"),
                "java.lang.NumberFormatException", INVOKE_STATIC_METHOD);
        // A missing jar surfaces as FileNotFoundException under LOAD_LIBRARY.
        assertException(run(LOAD_LIBRARY, "/no/such/library.jar"), "java.io.FileNotFoundException", LOAD_LIBRARY);
    }

    @Test
    void valuesNullAndParsableValueTypes() {
        assertEquals("text", value(VALUE, "text"));
        // CREATE_NULL answers a VALUE holding null rather than a reference.
        Command nothing = run(CREATE_NULL);
        assertEquals(VALUE, nothing.getCommandType());
        assertEquals(null, nothing.getPayload()[0]);

        UUID uuid = UUID.randomUUID();
        // A UUID comes back as COMPLEX_VALUE_TYPE carrying its class name and string form, not as
        // a reference.
        Command parsed = run(INVOKE_STATIC_METHOD, type("java.util.UUID"), "fromString", uuid.toString());
        assertEquals(COMPLEX_VALUE_TYPE, parsed.getCommandType());
        assertEquals(List.of("java.util.UUID", uuid.toString()), List.of(parsed.getPayload()));
    }

    @Test
    void fieldsAreReadAndSet() {
        String pointType = Point.class.getName();
        // created is static, so the value 3 stays set for the rest of the process.
        run(SET_STATIC_FIELD, type(pointType), "created", 3);
        assertEquals(3, value(GET_STATIC_FIELD, type(pointType), "created"));

        // SET_INSTANCE_FIELD answers the instance, so sets chain
        Command point = run(SET_INSTANCE_FIELD, cmd(SET_INSTANCE_FIELD, cmd(CREATE_INSTANCE, type(pointType)), "x", 5), "label", "p");
        // The inner set answered the instance, so both x and label landed on the one innermost
        // Point.
        assertEquals(5, value(GET_INSTANCE_FIELD, point, "x"));
        assertEquals("p", value(GET_INSTANCE_FIELD, point, "label"));
        // Reading an absent field answers NoSuchFieldException.
        assertException(run(GET_INSTANCE_FIELD, point, "missing"), "java.lang.NoSuchFieldException", GET_INSTANCE_FIELD);
    }

    @Test
    void passByValueChainRebuildsTheObject() {
        Point inner = new Point();
        inner.x = 2;
        Point outer = new Point();
        outer.x = 1;
        outer.label = "outer";
        outer.inner = inner;

        // PASS_BY_VALUE answers a chain of SET_INSTANCE_FIELD commands rather than the object.
        Command chain = run(PASS_BY_VALUE, outer);
        assertEquals(SET_INSTANCE_FIELD, chain.getCommandType());
        // Running that chain builds a new Point with label outer and an inner Point whose x is 2.
        Command rebuilt = Handler.handleCommand(chain);
        assertEquals("outer", value(GET_INSTANCE_FIELD, rebuilt, "label"));
        assertEquals(2, value(GET_INSTANCE_FIELD, cmd(GET_INSTANCE_FIELD, rebuilt, "inner"), "x"));
    }

    @Test
    void arraysByOneIndexOrOneADimension() {
        // Type int with sizes 2 and 3 gives a 2 by 3 grid. Its size reads as 2, the outer length,
        // and its rank as 2, the number of dimensions.
        Command grid = run(ARRAY_REFERENCE, type("int"), 2, 3);
        assertEquals(2, value(ARRAY_GET_SIZE, grid));
        assertEquals(2, value(ARRAY_GET_RANK, grid));

        // Indices may come as an Object array, as separate items, as an int array or as longs; 7
        // lands at [1][2].
        run(ARRAY_SET_ITEM, grid, new Object[] { 1, 2 }, 7);
        assertEquals(7, value(ARRAY_GET_ITEM, grid, 1, 2));
        assertEquals(7, value(ARRAY_GET_ITEM, grid, new int[] { 1, 2 }));
        assertEquals(0, value(ARRAY_GET_ITEM, grid, 0L, 0L));

        // ARRAY builds a one-dimensional array from its items, so its rank is 1.
        Command names = run(ARRAY, "a", "b", "c");
        run(ARRAY_SET_ITEM, names, 0, "z");
        assertEquals("z", value(ARRAY_GET_ITEM, names, 0));
        assertEquals(3, value(ARRAY_GET_SIZE, names));
        assertEquals(1, value(ARRAY_GET_RANK, names));
        // AS_KWARGS gets two name and value pairs, so its size is 2.
        assertEquals(2, value(ARRAY_GET_SIZE, run(AS_KWARGS, "a", 1, "b", 2)));
        // a one-dimensional array of primitives, and numbers outside java.lang kept whole
        Command ints = run(ARRAY_REFERENCE, type("int"), 3);
        run(ARRAY_SET_ITEM, ints, 1, 5);
        assertEquals(5, value(ARRAY_GET_ITEM, ints, 1));
        // BigDecimal 1.5 stays a BigDecimal inside the array, so doubleValue answers 1.5.
        assertEquals(1.5, value(INVOKE_INSTANCE_METHOD, cmd(ARRAY_GET_ITEM, cmd(ARRAY, new BigDecimal("1.5"), 2), 0), "doubleValue"));
        // Row 2 lies past the grid's two rows, so the index exception comes back.
        assertException(run(ARRAY_GET_ITEM, grid, 2, 0), "java.lang.ArrayIndexOutOfBoundsException", ARRAY_GET_ITEM);
    }

    @Test
    void exceptionCommandIsRebuilt() {
        // An EXCEPTION command naming a known class is rebuilt as that exception, carrying its
        // message.
        Command rebuilt = run(EXCEPTION, "java.lang.IllegalStateException", "boom", "GET_TYPE");
        assertEquals("java.lang.IllegalStateException", value(GET_RESULT_TYPE, rebuilt));
        assertEquals("boom", value(INVOKE_INSTANCE_METHOD, rebuilt, "getMessage"));

        // A class name that cannot be found falls back to RuntimeException, whose message contains
        // the given text.
        Command unknown = run(EXCEPTION, "some.other.runtime.Error", "far away");
        assertEquals("java.lang.RuntimeException", value(GET_RESULT_TYPE, unknown));
        assertTrue(((String) value(INVOKE_INSTANCE_METHOD, unknown, "getMessage")).contains("far away"));
    }

    @Test
    void loadedLibraryClassesAreFound(@TempDir Path dir) throws Exception {
        // Greeter exposes a package-private Hidden through hidden(), and GreeterException is a
        // library-defined exception.
        Path jar = TestSupport.compile(dir, dir.resolve("greeter.jar"),
                Map.of("lib.Greeter", "package lib; public class Greeter { public static String hi(String n) { return \"hi \" + n; }"
                                + " public static Object hidden() { return new Hidden(); } } class Hidden { public int x = 4; }",
                        "lib.GreeterException", "package lib; public class GreeterException extends RuntimeException { public GreeterException(String m) { super(m); } }"));
        // Before LOAD_LIBRARY the class is not found, so the jar is not already on the class path.
        assertException(run(GET_TYPE, "lib.Greeter"), "java.lang.ClassNotFoundException", GET_TYPE);

        assertEquals(VALUE, run(LOAD_LIBRARY, jar.toString()).getCommandType());
        assertEquals("hi you", value(INVOKE_STATIC_METHOD, type("lib.Greeter"), "hi", "you"));
        // The loaded list records the jar by its absolute path.
        assertTrue(LoadLibraryHandler.getLoadedLibraries().contains(jar.toAbsolutePath().toString()));
        // Once the library is loaded, an EXCEPTION naming its own exception class is rebuilt as
        // that class.
        assertEquals("lib.GreeterException", value(GET_RESULT_TYPE, cmd(EXCEPTION, "lib.GreeterException", "no")));
        // a public field of a class that is not public, as the invoke handlers reach its methods
        assertEquals(4, value(GET_INSTANCE_FIELD, cmd(INVOKE_STATIC_METHOD, type("lib.Greeter"), "hidden"), "x"));
    }
}
