/*
 * Sends every IIxledexLogger call down one write path that feeds both the attached listeners and
 * the console. A message is rendered with property capture only when some listener reports
 * isRequested, and that text is reused for the console line. Otherwise rendering is left to the
 * async writer through LogEntry, or done inline when async output is off. Listeners get the event
 * even when the level is below the console minimum.
 */
package com.ixledex.utils.logging;

import com.ixledex.utils.abstractions.IIxledexLogging;

import java.util.HashMap;
import java.util.Map;

final class BridgeIxledexLogger implements IIxledexLogger {

    static final BridgeIxledexLogger INSTANCE = new BridgeIxledexLogger();

    private BridgeIxledexLogger() {
    }

    @Override
    public boolean isEnabled(LogsLevel level) {
        return IxledexLogger.isEnabled(level);
    }

    @Override
    public void log(String messageTemplate, Object... args) {
        write(LogsLevel.Info, messageTemplate, args, null);
    }

    @Override
    public void log(LogsLevel level, String messageTemplate, Object... args) {
        write(level, messageTemplate, args, null);
    }

    @Override
    public void logException(Throwable exception, String messageTemplate, Object... args) {
        write(LogsLevel.Error, messageTemplate, args, exception);
    }

    private static void write(LogsLevel level, String messageTemplate, Object[] args, Throwable exception) {
        // One snapshot serves both loops, so they see the same listeners even if attach or detach
        // runs at the same time.
        IIxledexLogging[] listeners = IxledexLogger.listeners();

        boolean recordSpanEvent = false;
        for (IIxledexLogging listener : listeners) {
            if (listener.isRequested()) {
                recordSpanEvent = true;
                break;
            }
        }

        boolean writeToConsole = level.isAtLeast(IxledexLogger.getMinimumLevel());
        if (!recordSpanEvent && !writeToConsole) {
            return;
        }

        // A null template falls back to the exception message, and then to the empty string.
        String template = messageTemplate != null
                ? messageTemplate
                : (exception != null && exception.getMessage() != null ? exception.getMessage() : "");

        String rendered = null;
        if (recordSpanEvent) {
            Map<String, String> properties = new HashMap<>();
            // Rendering fills properties with the redacted named hole values plus any leftover
            // args as arg0, arg1 and so on.
            rendered = LogsMessageTemplate.render(template, args, properties);
            for (IIxledexLogging listener : listeners) {
                if (listener.isRequested()) {
                    listener.onLog(level, rendered, properties, exception);
                }
            }
        }

        if (!writeToConsole) {
            return;
        }

        if (IxledexLogSettings.IS_ASYNC) {
            // rendered may be null here, in which case the writer thread renders the message
            // later. When the queue is full, the sink counts the entry as dropped.
            AsyncLogSink.enqueue(new LogEntry(level, template, args, exception, rendered));
            return;
        }
        if (rendered == null) {
            rendered = LogsMessageTemplate.render(template, args, null);
        }
        System.out.println(LogLineFormatter.format(level, rendered, exception));
    }
}
