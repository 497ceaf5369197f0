/*
 * Builds the single console line format: a bracketed level prefix with fixed dash placeholders,
 * then the message and, if present, the exception's simple class name and message.
 */
package com.ixledex.utils.logging;

final class LogLineFormatter {

    private LogLineFormatter() {
    }

    static void append(StringBuilder builder, LogsLevel level, String message, Throwable exception) {
        int start = builder.length();
        builder.append("[Graftcode:").append(level.name()).append("] operationId=- parentSpanId=-");
        if (message != null && !message.isEmpty()) {
            builder.append(' ').append(message);
        }
        if (exception != null) {
            builder.append(" exception=").append(exception.getClass().getSimpleName())
                    .append(": ").append(exception.getMessage());
        }
        // Strips trailing whitespace only from this line's part, stopping at start so earlier
        // batch text is untouched; a message ending in a newline therefore adds no blank line.
        while (builder.length() > start && Character.isWhitespace(builder.charAt(builder.length() - 1))) {
            builder.setLength(builder.length() - 1);
        }
    }

    static String format(LogsLevel level, String message, Throwable exception) {
        StringBuilder builder = new StringBuilder(128);
        append(builder, level, message, exception);
        return builder.toString();
    }
}
