package com.ixledex.core.generator.handler;

import com.ixledex.TestSupport;
import com.ixledex.utils.Command;
import com.ixledex.utils.CommandType;
import com.ixledex.utils.JType;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static com.ixledex.TestSupport.run;
import static com.ixledex.utils.CommandType.*;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class GeneratorHandlerTest {
    private static final String CALC = "package demo; public class Calc {"
            + " public int base; public String label = \"calc\"; public static int COUNT = 7;"
            + " public Calc(int base) { this.base = base; } public Calc() { this(1); }"
            + " public static int twice(int x) { return 2 * x; }"
            + " public int add(int x) { return base + x; }"
            + " public String name() { return label; }"
            + " public Calc self() { return this; }"
            + " public int[] digits() { return new int[0]; }"
            + " public Object any() { return null; } }";
    private static final String PART_METHOD = "public Part part(int n) { return new Part(n); }";
    // not public: the analyser meets it only through Calc.part
    private static final String PART = "package demo; class Part { public int n; Part(int n) { this.n = n; } public Calc owner() { return null; } }";

    @TempDir
    static Path dir;
    static Path calcJar;
    static Command partsStructure;

    @BeforeAll
    static void buildLibraries() throws Exception {
        calcJar = TestSupport.compile(dir.resolve("calc"), dir.resolve("calc.jar"), Map.of("demo.Calc", CALC));
        Path partsJar = TestSupport.compile(dir.resolve("parts"), dir.resolve("parts.jar"),
                Map.of("demo.Calc", CALC.replace("public Calc self()", PART_METHOD + " public Calc self()"), "demo.Part", PART));
        partsStructure = new GeneratorHandler().analyze(partsJar.toString());
    }

    private static Command member(Command type, String name, CommandType commandType) {
        for (Object member : type.getPayload()) {
            if (member instanceof Command && ((Command) member).getCommandType() == commandType
                    && ((Command) member).getPayload()[0].equals(name)) {
                return (Command) member;
            }
        }
        return null;
    }

    @Test
    void generatedWrappersCallTheLibrary() throws Exception {
        run(LOAD_LIBRARY, calcJar.toString());
        Command structure = run(GENERATE_LIB, calcJar.toString());
        assertEquals(GENERATE_LIB, structure.getCommandType());

        GeneratorHandler generator = new GeneratorHandler();
        File target = Files.createDirectories(dir.resolve("wrappers")).toFile();
        for (File source : generator.generate(structure, target.getPath())) {
            generator.compileClass(source);
        }
        Class<?> wrapper = generator.getClassFromUrl("demo.Calc", target);
        Object calc = generator.getClassObject(wrapper, 5);

        assertEquals(8, wrapper.getMethod("add", int.class).invoke(calc, 3));
        assertEquals(42, wrapper.getMethod("twice", int.class).invoke(null, 21));
        assertEquals(5, wrapper.getMethod("getBase").invoke(calc));
        assertEquals(7, wrapper.getMethod("getCOUNT").invoke(null));
        assertEquals("calc", wrapper.getMethod("name").invoke(generator.getClassObject(wrapper)));
        // a wrapped result carries on as the target of the next call
        Object self = wrapper.getMethod("self").invoke(calc);
        assertEquals(wrapper, self.getClass());
        assertEquals(6, wrapper.getMethod("add", int.class).invoke(self, 1));
    }

    @Test
    void analysisDescribesMembersAndQueuesMetTypesOnce() {
        List<Object> typeNames = new ArrayList<>();
        for (Object type : partsStructure.getPayload()) {
            typeNames.add(((Command) type).getPayload()[0]);
        }
        assertEquals(List.of("demo.Calc", "demo.Part"), typeNames);
        Command calc = (Command) partsStructure.getPayload()[0];

        // core types stay JType constants, the library's own types are named
        Command add = member(calc, "add", INVOKE_INSTANCE_METHOD);
        assertEquals(JType.INT, add.getPayload()[1]);
        assertEquals("demo.Calc", add.getPayload()[3]);
        assertArrayEquals(new Object[] { JType.INT }, (Object[]) add.getPayload()[4]);
        assertEquals(1, ((Object[]) add.getPayload()[5]).length);
        assertEquals("demo.Part", member(calc, "part", INVOKE_INSTANCE_METHOD).getPayload()[1]);
        assertEquals(JType.INT, member(calc, "twice", INVOKE_STATIC_METHOD).getPayload()[1]);
        assertEquals(JType.INT, member(calc, "COUNT", GET_STATIC_FIELD).getPayload()[1]);
        assertEquals("demo.Calc", member(calc, "label", GET_INSTANCE_FIELD).getPayload()[3]);
        Set<List<Object>> constructors = new HashSet<>();
        for (Object item : calc.getPayload()) {
            if (item instanceof Command && ((Command) item).getCommandType() == CREATE_INSTANCE) {
                Object[] payload = ((Command) item).getPayload();
                assertEquals(((Object[]) payload[2]).length, ((Object[]) payload[3]).length);
                constructors.add(List.of((Object[]) payload[2]));
            }
        }
        assertEquals(Set.of(List.of(), List.of(JType.INT)), constructors);
        // arrays and types outside the library are left out
        assertEquals(null, member(calc, "digits", INVOKE_INSTANCE_METHOD));
        assertEquals(null, member(calc, "any", INVOKE_INSTANCE_METHOD));
    }

    @Test
    void wrapperCodeWrapsLibraryTypesAndCastsCoreTypes() {
        StringBuilder code = new StringBuilder();
        Handlers handlers = new Handlers();
        handlers.GENERATOR_HANDLER.get(GET_TYPE).generateCode(code, partsStructure, partsStructure.getPayload()[0], handlers);
        String source = code.toString();

        assertTrue(source.startsWith("package demo;"), source);
        assertTrue(source.contains("public demo.Part part(int arg0) {"), source);
        assertTrue(source.contains("demo.Part classInstance = new demo.Part(result);"), source);
        assertTrue(source.contains("return (int) clazzInstance0.invokeInstanceMethod(\"add\", arg0).execute().getValue();"), source);
        assertTrue(source.contains("return (java.lang.String) clazzInstance0.invokeInstanceMethod(\"name\").execute().getValue();"), source);
        assertTrue(source.contains("public Calc(int arg0) {"), source);
    }
}
