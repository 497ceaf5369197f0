/*
 * Static entry point that holds the mutable minimum console level and the copy-on-write listener
 * array, and hands out the single bridge logger. attach and detach replace the whole array through
 * compare-and-set retries, so readers such as listeners() and isEnabled iterate a stable snapshot
 * without locks. flush delegates to the async sink only when async output is enabled.
 */
package com.ixledex.utils.logging;

import com.ixledex.utils.abstractions.IIxledexLogging;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

public final class IxledexLogger {

    /**
     * Shared empty array, reused whenever the last listener is detached.
     */
    private static final IIxledexLogging[] EMPTY = new IIxledexLogging[0];

    private static final AtomicReference<IIxledexLogging[]> listeners = new AtomicReference<>(EMPTY);
    /**
     * Starts from the environment setting; being volatile, a change made through setMinimumLevel
     * is seen by every thread.
     */
    private static volatile LogsLevel minimumLevel = IxledexLogSettings.MINIMUM_LEVEL;

    private IxledexLogger() {
    }

    public static LogsLevel getMinimumLevel() {
        return minimumLevel;
    }

    public static void setMinimumLevel(LogsLevel level) {
        minimumLevel = Objects.requireNonNull(level, "level");
    }

    public static IIxledexLogger getLogger() {
        return BridgeIxledexLogger.INSTANCE;
    }

    public static void attach(IIxledexLogging listener) {
        Objects.requireNonNull(listener, "listener");
        while (true) {
            IIxledexLogging[] current = listeners.get();
            // Comparison is by identity (==), so attaching the same instance twice does nothing,
            // while an equal but distinct instance is added.
            if (indexOf(current, listener) >= 0) {
                return;
            }
            IIxledexLogging[] next = new IIxledexLogging[current.length + 1];
            System.arraycopy(current, 0, next, 0, current.length);
            next[current.length] = listener;
            // If another thread swapped the array since get, the CAS fails and the loop rebuilds
            // from the newer array.
            if (listeners.compareAndSet(current, next)) {
                return;
            }
        }
    }

    public static void detach(IIxledexLogging listener) {
        Objects.requireNonNull(listener, "listener");
        while (true) {
            IIxledexLogging[] current = listeners.get();
            int index = indexOf(current, listener);
            if (index < 0) {
                return;
            }

            IIxledexLogging[] next;
            if (current.length == 1) {
                next = EMPTY;
            } else {
                next = new IIxledexLogging[current.length - 1];
                System.arraycopy(current, 0, next, 0, index);
                // Example: removing index 1 from [a, b, c] copies a, then copies c into slot 1.
                System.arraycopy(current, index + 1, next, index, current.length - index - 1);
            }
            if (listeners.compareAndSet(current, next)) {
                return;
            }
        }
    }

    /**
     * The no-argument form removes every listener at once.
     */
    public static void detach() {
        listeners.set(EMPTY);
    }

    /**
     * True when the console would print this level, or when any listener is currently requesting
     * events, whatever the level.
     */
    public static boolean isEnabled(LogsLevel level) {
        if (level.isAtLeast(minimumLevel)) {
            return true;
        }
        for (IIxledexLogging listener : listeners.get()) {
            if (listener.isRequested()) {
                return true;
            }
        }
        return false;
    }

    public static boolean flush(long timeoutMillis) {
        if (!IxledexLogSettings.IS_ASYNC) {
            // In synchronous mode write prints directly, so nothing is ever pending.
            return true;
        }
        return AsyncLogSink.flush(timeoutMillis);
    }

    static IIxledexLogging[] listeners() {
        return listeners.get();
    }

    private static int indexOf(IIxledexLogging[] current, IIxledexLogging listener) {
        for (int i = 0; i < current.length; i++) {
            if (current[i] == listener) {
                return i;
            }
        }
        return -1;
    }
}
