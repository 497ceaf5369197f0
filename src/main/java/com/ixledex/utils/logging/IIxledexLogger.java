/*
 * Logging contract whose isEnabled defaults to true, so callers can skip building a message only
 * when an implementation overrides it.
 */
package com.ixledex.utils.logging;

public interface IIxledexLogger {

    void log(LogsLevel level, String messageTemplate, Object... args);

    void log(String messageTemplate, Object... args);

    void logException(Throwable exception, String messageTemplate, Object... args);

    default boolean isEnabled(LogsLevel level) {
        return true;
    }
}
