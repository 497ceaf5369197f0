package com.ixledex.utils.abstractions;

import com.ixledex.utils.logging.LogsLevel;

import java.util.Map;

/**
 * A listener attached to IxledexLogger; it receives the rendered, redacted message with the
 * values of its named holes while it reports itself requested.
 */
public interface IIxledexLogging {
    boolean isRequested();

    void onLog(LogsLevel level, String message, Map<String, String> properties, Throwable exception);
}
