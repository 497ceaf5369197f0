/*
 * Tests the wrapper generator against two small libraries, each compiled into its own jar once for
 * the whole class: demo, with Calc extending Base, and parts, with Calc and a package-private
 * Part. The demo jar is loaded into the back end and its structure is fetched with GENERATE_LIB.
 * The generated sources are then compiled and loaded, and each wrapper method is called by
 * reflection. The parts structure is analysed once in buildLibraries and shared by two tests: one
 * checks the member descriptions, and the other compiles wrappers whose results are wrappers
 * themselves. Every test shares the one static temporary directory.
 */
package com.ixledex.core.generator.handler;

import com.ixledex.TestSupport;
import com.ixledex.utils.Command;
import com.ixledex.utils.CommandType;
import com.ixledex.utils.JType;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import javax.tools.ToolProvider;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static com.ixledex.TestSupport.run;
import static com.ixledex.utils.CommandType.*;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

class GeneratorHandlerTest {
    /**
     * Calc has two constructors, a static method and field, instance methods of each return kind,
     * a method taking another Calc and an array-returning method. Its field base comes from Base,
     * so inherited members are exercised.
     */
    private static final String CALC = "package demo; public class Calc extends Base {"
            + " public String label = \"calc\"; public static int COUNT = 7;"
            + " public Calc(int base) { this.base = base; } public Calc() { this(1); }"
            + " public static int twice(int x) { return 2 * x; }"
            + " public int add(int x) { return base + x; }"
            + " public void increment() { base++; }"
            + " public int plus(Calc other) { return base + other.base; }"
            + " public String name() { return label; }"
            + " public int[] digits() { return new int[0]; } }";
    private static final String BASE = "package demo; public class Base { public int base; public int doubled() { return 2 * base; } }";
    /**
     * Each member pairs with an analysis check: size collides with getSize, any is typed Object,
     * digits returns an array, and self, part and copy name library types.
     */
    private static final String PARTS_CALC = "package parts; public class Calc {"
            + " public String label; public static int COUNT; public int size; public Object any;"
            + " public Calc(int n) { } public Calc() { }"
            + " public static int twice(int x) { return 2 * x; }"
            + " public int add(int x) { return x; }"
            + " public Calc self(Calc other) { return this; }"
            + " public Part part(int n) { return new Part(n); }"
            + " public Part copy(Part p) { return p; }"
            + " public int getSize() { return -1; }"
            + " public int[] digits() { return new int[0]; } }";
    // not public: the analyser meets it only through the methods of Calc
    private static final String PART = "package parts; class Part { public int n; Part(int n) { this.n = n; } public Calc owner() { return null; } }";

    @TempDir
    static Path dir;
    static Path calcJar;
    static Command partsStructure;

    @BeforeAll
    static void buildLibraries() throws Exception {
        // Both sources go to one javac run, so the unordered Map.of is enough even though Calc
        // extends Base.
        calcJar = TestSupport.compile(dir.resolve("calc"), dir.resolve("calc.jar"), Map.of("demo.Calc", CALC, "demo.Base", BASE));
        Path partsJar = TestSupport.compile(dir.resolve("parts"), dir.resolve("parts.jar"), Map.of("parts.Calc", PARTS_CALC, "parts.Part", PART));
        // analyze is given only the jar path and runs before any test loads the parts jar.
        partsStructure = new GeneratorHandler().analyze(partsJar.toString());
    }

    /**
     * Finds a member description by command type and by name, which is payload item 0. It answers
     * null when nothing matches, so tests can assert that a member was left out.
     */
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
        // The jar is loaded into the back end before the structure is requested and before any
        // wrapper runs.
        run(LOAD_LIBRARY, calcJar.toString());
        Command structure = run(GENERATE_LIB, calcJar.toString());
        // The response keeps the GENERATE_LIB type rather than VALUE, and its payload is the
        // structure that generate reads.
        assertEquals(GENERATE_LIB, structure.getCommandType());

        GeneratorHandler generator = new GeneratorHandler();
        File target = Files.createDirectories(dir.resolve("wrappers")).toFile();
        // compileClass compiles one source per call, which suffices for demo; the parts wrappers
        // below need a single joint run instead.
        for (File source : generator.generate(structure, target.getPath())) {
            generator.compileClass(source);
        }
        // Loads demo.Calc from the wrapper directory, so wrapper is the generated class and not
        // the library's own Calc.
        Class<?> wrapper = generator.getClassFromUrl("demo.Calc", target);
        // getClassObject picks the constructor matching its arguments: 5 selects Calc(int), so
        // base starts at 5.
        Object calc = generator.getClassObject(wrapper, 5);

        // add(3) on base 5 gives 8, so the call reached the object the constructor made.
        assertEquals(8, wrapper.getMethod("add", int.class).invoke(calc, 3));
        assertEquals(42, wrapper.getMethod("twice", int.class).invoke(null, 21));
        // A static field becomes a static getter named get followed by the field name as written,
        // so COUNT gives getCOUNT.
        assertEquals(7, wrapper.getMethod("getCOUNT").invoke(null));
        // The no-argument constructor runs Calc(), and label keeps its initial value calc.
        assertEquals("calc", wrapper.getMethod("name").invoke(generator.getClassObject(wrapper)));
        // the object a constructor made keeps its state; inherited members are wrapped too
        wrapper.getMethod("increment").invoke(calc);
        // increment moved base from 5 to 6 on that same object, so getBase answers 6 and doubled,
        // declared on Base, answers 12.
        assertEquals(6, wrapper.getMethod("getBase").invoke(calc));
        assertEquals(12, wrapper.getMethod("doubled").invoke(calc));
        // a wrapper passed as an argument stands for its object
        assertEquals(7, wrapper.getMethod("plus", wrapper).invoke(generator.getClassObject(wrapper), calc));
    }

    @Test
    void failedCompilationAndCreationThrow() throws Exception {
        GeneratorHandler generator = new GeneratorHandler();
        // Stale first compiles, and then its source is broken. The second compileClass must
        // therefore fail even though a class file from the first run exists.
        File source = Files.writeString(dir.resolve("Stale.java"), "public class Stale { }").toFile();
        generator.compileClass(source);
        Files.writeString(source.toPath(), "public class Stale { int x = ; }");
        assertThrows(IllegalStateException.class, () -> generator.compileClass(source));
        // AbstractList is abstract and cannot be instantiated, so creation fails with
        // IllegalStateException.
        assertThrows(IllegalStateException.class, () -> generator.getClassObject(AbstractList.class));
    }

    @Test
    void wrappedResultsCarryOnAsTargets() throws Exception {
        // The parts jar built in buildLibraries is loaded here, before the wrappers are compiled
        // and called.
        run(LOAD_LIBRARY, dir.resolve("parts.jar").toString());
        File target = Files.createDirectories(dir.resolve("parts-wrappers")).toFile();
        // The test's own class path goes to javac so the generated sources compile against the
        // classes they refer to.
        List<String> arguments = new ArrayList<>(List.of("-cp", System.getProperty("java.class.path")));
        for (File source : new GeneratorHandler().generate(partsStructure, target.getPath())) {
            arguments.add(source.getPath());
        }
        // one javac run, as the wrappers name each other
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, arguments.toArray(new String[0])));

        GeneratorHandler generator = new GeneratorHandler();
        Class<?> wrapper = generator.getClassFromUrl("parts.Calc", target);
        // part(4) answers a wrapper of the package-private Part. The library's Part has no getN,
        // so the getN call below shows the object is the generated class, and n comes back as 4.
        Object part = wrapper.getMethod("part", int.class).invoke(generator.getClassObject(wrapper), 4);
        assertEquals("parts.Part", part.getClass().getName());
        assertEquals(4, part.getClass().getMethod("getN").invoke(part));
    }

    @Test
    void analysisDescribesMembersAndQueuesMetTypesOnce() {
        // The payload holds one command per type, each with the type's name at item 0. Part
        // follows Calc because it is reached only through Calc's methods, and it appears only
        // once.
        List<Object> typeNames = new ArrayList<>();
        for (Object type : partsStructure.getPayload()) {
            typeNames.add(((Command) type).getPayload()[0]);
        }
        assertEquals(List.of("parts.Calc", "parts.Part"), typeNames);
        Command calc = (Command) partsStructure.getPayload()[0];

        // core types stay JType constants, the library's own types are named
        Command add = member(calc, "add", INVOKE_INSTANCE_METHOD);
        // A method description holds the return type at 1, the declaring type at 3, the parameter
        // types at 4, and at 5 an array with one entry for add's single parameter.
        assertEquals(JType.INT, add.getPayload()[1]);
        assertEquals("parts.Calc", add.getPayload()[3]);
        assertArrayEquals(new Object[] { JType.INT }, (Object[]) add.getPayload()[4]);
        assertEquals(1, ((Object[]) add.getPayload()[5]).length);
        // Library types appear as class names, both for the type that part returns and for the
        // type that copy takes.
        assertEquals("parts.Part", member(calc, "part", INVOKE_INSTANCE_METHOD).getPayload()[1]);
        assertArrayEquals(new Object[] { "parts.Part" }, (Object[]) member(calc, "copy", INVOKE_INSTANCE_METHOD).getPayload()[4]);
        assertEquals(JType.INT, member(calc, "twice", INVOKE_STATIC_METHOD).getPayload()[1]);
        // Fields are described under their getter command types, GET_STATIC_FIELD or
        // GET_INSTANCE_FIELD, with the field type at 1.
        assertEquals(JType.INT, member(calc, "COUNT", GET_STATIC_FIELD).getPayload()[1]);
        assertEquals(JType.STRING, member(calc, "label", GET_INSTANCE_FIELD).getPayload()[1]);
        // Constructors are gathered into a set because their order is not fixed. Item 2 lists each
        // constructor's parameter types and must match item 3 in length, which gives the empty
        // list and [INT].
        Set<List<Object>> constructors = new HashSet<>();
        for (Object item : calc.getPayload()) {
            if (item instanceof Command && ((Command) item).getCommandType() == CREATE_INSTANCE) {
                Object[] payload = ((Command) item).getPayload();
                assertEquals(((Object[]) payload[2]).length, ((Object[]) payload[3]).length);
                constructors.add(List.of((Object[]) payload[2]));
            }
        }
        assertEquals(Set.of(List.of(), List.of(JType.INT)), constructors);
        // left out: arrays, types outside the library, Object's methods, a field whose getter name is taken
        assertNull(member(calc, "digits", INVOKE_INSTANCE_METHOD));
        // any is typed Object, which is neither a core type nor a library type.
        assertNull(member(calc, "any", GET_INSTANCE_FIELD));
        assertNull(member(calc, "hashCode", INVOKE_INSTANCE_METHOD));
        // size is dropped because Calc already declares getSize, the name its getter would take.
        assertNull(member(calc, "size", GET_INSTANCE_FIELD));
    }
}
