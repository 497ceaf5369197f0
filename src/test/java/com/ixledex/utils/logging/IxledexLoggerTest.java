package com.ixledex.utils.logging;

import com.ixledex.utils.abstractions.IIxledexLogging;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class IxledexLoggerTest {
    private final List<String> received = new ArrayList<>();

    private final IIxledexLogging listener = new IIxledexLogging() {
        public boolean isRequested() {
            return true;
        }

        public void onLog(LogsLevel level, String message, Map<String, String> properties, Throwable exception) {
            received.add(level + " " + message + " " + properties + " " + (exception == null ? "" : exception.getMessage()));
        }
    };

    @Test
    void listenersGetRedactedMessagesAndTheConsoleGetsItsLevels() {
        PrintStream console = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        IxledexLogger.attach(listener);
        try {
            IxledexLogger.setMinimumLevel(LogsLevel.Warning);
            IIxledexLogger logger = IxledexLogger.getLogger();
            logger.log(LogsLevel.Info, "User {user} signed in with {password}", "ann", "hunter2");
            logger.log(LogsLevel.Warning, "Retry {count} of {target}", 2, "Bearer abc.def.ghi");
            logger.logException(new IllegalStateException("broken"), "Call {name} failed", "load");
            assertTrue(IxledexLogger.flush(5000));
        } finally {
            IxledexLogger.detach(listener);
            System.setOut(console);
        }

        assertEquals(List.of(
                "Info User ann signed in with [REDACTED] {password=[REDACTED], user=ann} ",
                "Warning Retry 2 of [REDACTED] {count=2, target=[REDACTED]} ",
                "Error Call load failed {name=load} broken"), received);
        String lines = printed.toString();
        assertFalse(lines.contains("signed in"), lines);
        assertTrue(lines.contains("[Graftcode:Warning] operationId=- parentSpanId=- Retry 2 of [REDACTED]"), lines);
        assertTrue(lines.contains("Call load failed exception=IllegalStateException: broken"), lines);
    }
}
