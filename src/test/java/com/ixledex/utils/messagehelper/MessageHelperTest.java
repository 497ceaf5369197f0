package com.ixledex.utils.messagehelper;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Paths;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The build points IXLEDEX_APPLICATIONINSIGHTS_CONNECTION_STRING at 127.0.0.1:18089 with the key
 * test-key; this test starts the receiver of stubs/ there.
 */
class MessageHelperTest {
    @Test
    @Timeout(120)
    void eventReachesTheConfiguredReceiverAndFailsWithoutOne() throws Exception {
        String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
        Process receiver = new ProcessBuilder(java, "stubs/TelemetryReceiver.java", "18089").redirectErrorStream(true).start();
        try (BufferedReader output = new BufferedReader(new InputStreamReader(receiver.getInputStream()))) {
            assertTrue(output.readLine().startsWith("listening"));

            assertEquals(200, MessageHelper.getInstance().sendMessageToAppInsights("TestOperation", "test event").get());
            String event = output.readLine();
            assertTrue(event.contains("\"name\":\"test event\""), event);
            assertTrue(event.contains("\"ai.operation.name\":\"TestOperation\""), event);
            assertTrue(event.contains("\"iKey\":\"test-key\""), event);
        } finally {
            receiver.destroy();
            receiver.waitFor();
        }
        assertEquals(-1, MessageHelper.getInstance().sendMessageToAppInsights("TestOperation", "nobody listens").get());
    }
}
