/*
 * Runs example/StartExample.java as a separate java process in source-file mode, with the compiled
 * main classes on the class path. It then checks the combined output for the printed responses to
 * a static call, an instance call and a failing static call.
 */
package com.ixledex;

import org.junit.jupiter.api.Test;

import java.nio.file.Paths;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class StartExampleTest {
    @Test
    void examplePrintsTheAnswersOfTheJdk() throws Exception {
        String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
        Process example = new ProcessBuilder(java, "-cp", "target/classes", "example/StartExample.java")
                .redirectErrorStream(true).start();
        // All output is read before waitFor, so the child cannot block on a full pipe.
        String output = new String(example.getInputStream().readAllBytes());
        assertEquals(0, example.waitFor(), output);
        assertTrue(output.contains("INVOKE_STATIC_METHOD -> Command{Jvm, VALUE, payload=[42]}"), output);
        assertTrue(output.contains("INVOKE_INSTANCE_METHOD -> Command{Jvm, VALUE, payload=[Hello, world]}"), output);
        // Only the package prefix of the exception class is pinned, so any exception from that
        // package passes.
        assertTrue(output.contains("INVOKE_STATIC_METHOD -> Command{Jvm, EXCEPTION, payload=[com.ixledex.utils.exceptions."), output);
    }
}
