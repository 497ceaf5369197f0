package com.ixledex;

import com.ixledex.core.handler.Handler;
import com.ixledex.utils.Command;
import com.ixledex.utils.CommandType;
import com.ixledex.utils.RuntimeName;

import javax.tools.ToolProvider;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;

/**
 * Shared by the tests: commands as the calling runtime builds them, and jars built from sources.
 */
public final class TestSupport {
    private TestSupport() {}

    public static Command cmd(CommandType type, Object... payload) {
        return new Command(RuntimeName.Jvm, type, payload);
    }

    /** Hands the command to the back end and answers the response command. */
    public static Command run(CommandType type, Object... payload) {
        return Handler.handleCommand(cmd(type, payload));
    }

    /** The first payload item of the response: the value of a VALUE, the uuid of a REFERENCE. */
    public static Object value(CommandType type, Object... payload) {
        return run(type, payload).getPayload()[0];
    }

    /**
     * Compiles the sources (class name to source text) and packs their classes into jar.
     */
    public static Path compile(Path dir, Path jar, Map<String, String> sources) throws IOException {
        Path src = Files.createDirectories(dir.resolve("src"));
        Path classes = Files.createDirectories(dir.resolve("classes"));
        String[] arguments = new String[sources.size() + 2];
        arguments[0] = "-d";
        arguments[1] = classes.toString();
        int i = 2;
        for (Map.Entry<String, String> source : sources.entrySet()) {
            Path file = src.resolve(source.getKey().replace('.', '/') + ".java");
            Files.createDirectories(file.getParent());
            Files.writeString(file, source.getValue());
            arguments[i++] = file.toString();
        }
        if (ToolProvider.getSystemJavaCompiler().run(null, null, null, arguments) != 0) {
            throw new IllegalStateException("test sources do not compile");
        }
        return pack(jar, classes, Map.of(), null);
    }

    /**
     * Packs every file under root, then the extra entries, with an optional manifest Version.
     */
    public static Path pack(Path jar, Path root, Map<String, String> extraEntries, String version) throws IOException {
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar))) {
            if (version != null) {
                write(out, "META-INF/MANIFEST.MF", "Manifest-Version: 1.0\nVersion: " + version + "\n");
            }
            try (Stream<Path> files = Files.walk(root)) {
                for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                    out.putNextEntry(new JarEntry(root.relativize(file).toString().replace('\\', '/')));
                    Files.copy(file, out);
                    out.closeEntry();
                }
            }
            for (Map.Entry<String, String> entry : extraEntries.entrySet()) {
                write(out, entry.getKey(), entry.getValue());
            }
        }
        return jar;
    }

    private static void write(JarOutputStream out, String name, String text) throws IOException {
        out.putNextEntry(new JarEntry(name));
        out.write(text.getBytes());
        out.closeEntry();
    }
}
