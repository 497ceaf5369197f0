package com.ixledex.sdk.tools;

import com.ixledex.TestSupport;
import com.ixledex.sdk.RuntimeBridge;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;

class BinariesUnloaderTest {
    @TempDir
    Path dir;

    /** The program's classes with Binaries/Demo inside, as a shipped jar holds them. */
    private Path jar(String version, String tool) throws Exception {
        Path classes = Paths.get(RuntimeBridge.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        return TestSupport.pack(dir.resolve("ixledex-" + version + ".jar"), classes, Map.of("Binaries/Demo/lib/tool.txt", tool), version);
    }

    /** Runs the extraction as a program started from that jar does. */
    private static void extract(Path jar) throws Exception {
        try (URLClassLoader program = new URLClassLoader(new URL[] { jar.toUri().toURL() }, null)) {
            program.loadClass(BinariesUnloader.class.getName()).getMethod("extractBinariesFromJar", String.class).invoke(null, "Demo");
        }
    }

    @Test
    void binariesAreExtractedOncePerVersion() throws Exception {
        Path workingDirectory = Files.createDirectories(dir.resolve("work"));
        System.setProperty("user.dir", workingDirectory.toString());
        Path tool = workingDirectory.resolve("Binaries/Demo/lib/tool.txt");
        Path version = workingDirectory.resolve("Binaries/Demo/version.txt");

        Path first = jar("1.0", "one");
        extract(first);
        assertEquals("one", Files.readString(tool));
        assertEquals("1.0", Files.readString(version));

        Files.writeString(tool, "changed");
        extract(first);
        assertEquals("changed", Files.readString(tool));

        extract(jar("2.0", "two"));
        assertEquals("two", Files.readString(tool));
        assertEquals("2.0", Files.readString(version));

        // a binary in use is left as it is, and so is the version, so the next start replaces it
        Path third = jar("3.0", "three");
        try (FileChannel channel = FileChannel.open(tool, StandardOpenOption.WRITE); FileLock lock = channel.lock()) {
            extract(third);
        }
        assertEquals("two", Files.readString(tool));
        assertEquals("2.0", Files.readString(version));
        extract(third);
        assertEquals("three", Files.readString(tool));
        assertEquals("3.0", Files.readString(version));
    }
}
