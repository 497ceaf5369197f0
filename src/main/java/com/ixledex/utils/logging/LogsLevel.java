package com.ixledex.utils.logging;

public enum LogsLevel {
    Trace,
    Debug,
    Info,
    Warning,
    Error,
    Off;

    // Ordinal order is severity (Trace < Debug < Info < Warning < Error < Off).
    public boolean isAtLeast(LogsLevel minimum) {
        // With Off as the minimum, every level except Off itself is filtered.
        return this.compareTo(minimum) >= 0;
    }
}
