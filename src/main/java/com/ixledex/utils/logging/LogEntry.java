/*
 * Captures one console log call for the async writer. When the message was not already rendered
 * for listeners, rendering waits until appendTo runs on the writer thread. The args array is kept
 * by reference, so the arguments are formatted in whatever state they are in at that time.
 */
package com.ixledex.utils.logging;

final class LogEntry {

    private final LogsLevel level;
    private final String template;
    private final Object[] args;
    private final Throwable exception;
    private final String rendered;

    LogEntry(LogsLevel level, String template, Object[] args, Throwable exception, String rendered) {
        this.level = level;
        this.template = template;
        this.args = args;
        this.exception = exception;
        this.rendered = rendered;
    }

    void appendTo(StringBuilder builder) {
        String message = rendered != null ? rendered : LogsMessageTemplate.render(template, args, null);
        LogLineFormatter.append(builder, level, message, exception);
    }
}
