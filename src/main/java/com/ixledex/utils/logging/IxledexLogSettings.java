/*
 * Reads logging configuration from environment variables once, at class initialization, into
 * constants used by the logger and the async sink. The minimum level comes from IXLEDEX_LOG_LEVEL,
 * else Debug when IXLEDEX_DEBUG is "true", else Warning. Async output is on unless
 * IXLEDEX_LOG_ASYNC is false or 0. Queue capacity is 16384 when the variable is unset, unparsable
 * or below 256.
 */
package com.ixledex.utils.logging;

final class IxledexLogSettings {

    static final int MINIMUM_QUEUE_CAPACITY = 256;

    static final LogsLevel MINIMUM_LEVEL = readMinimumLevel();

    static final boolean IS_ASYNC = readFlag("IXLEDEX_LOG_ASYNC", true);

    static final int QUEUE_CAPACITY = readQueueCapacity();

    private IxledexLogSettings() {
    }

    /**
     * Matches enum names ignoring case after trimming, so " warning " gives Warning; unknown or
     * blank input returns null and the caller applies its fallback.
     */
    static LogsLevel parseLevel(String raw) {
        if (raw == null || raw.trim().isEmpty()) {
            return null;
        }
        String value = raw.trim();
        for (LogsLevel level : LogsLevel.values()) {
            if (level.name().equalsIgnoreCase(value)) {
                return level;
            }
        }
        return null;
    }

    private static LogsLevel readMinimumLevel() {
        LogsLevel parsed = parseLevel(System.getenv("IXLEDEX_LOG_LEVEL"));
        if (parsed != null) {
            return parsed;
        }
        return "true".equalsIgnoreCase(System.getenv("IXLEDEX_DEBUG")) ? LogsLevel.Debug : LogsLevel.Warning;
    }

    private static int readQueueCapacity() {
        String raw = System.getenv("IXLEDEX_LOG_QUEUE_CAPACITY");
        if (raw != null) {
            try {
                int parsed = Integer.parseInt(raw.trim());
                // Example: "100" is below 256 and gives 16384, not 256.
                return parsed >= MINIMUM_QUEUE_CAPACITY ? parsed : 16384;
            } catch (NumberFormatException ignored) {
                // fall through to default
            }
        }
        return 16384;
    }


    private static boolean readFlag(String name, boolean defaultValue) {
        String value = System.getenv(name);
        if (value == null || value.trim().isEmpty()) {
            return defaultValue;
        }
        // Any non-blank value other than "false" (in any case) or "0" turns the flag on, so "no"
        // counts as true.
        return !("false".equalsIgnoreCase(value.trim()) || "0".equals(value.trim()));
    }
}
