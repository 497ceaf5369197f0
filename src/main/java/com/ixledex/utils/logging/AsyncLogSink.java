/*
 * Buffers console log entries in a bounded lock-free queue and prints them to standard output from
 * one daemon writer thread, which starts when the class initializes. Producers call enqueue, which
 * reserves a slot in the queued counter before adding the entry. It unparks the writer only when
 * the writer has said it is parked. The writer drains entries in batches into one reusable
 * StringBuilder, prints each batch with a single call, and then advances writtenCount. flush waits
 * until writtenCount reaches a snapshot of enqueuedCount, and drops are reported as one warning
 * line at the start of the next batch.
 */
package com.ixledex.utils.logging;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.LockSupport;

final class AsyncLogSink {

    /**
     * Longest the writer sleeps on an empty queue before it polls again.
     */
    private static final long FLUSH_INTERVAL_MS = 100L;
    /**
     * Caps one drain, so a large backlog is printed in chunks of at most 1024 lines.
     */
    private static final int MAX_BATCH_SIZE = 1024;
    private static final int INITIAL_BATCH_CHARS = 8 * 1024;

    // A batch that once grew past this capacity is shrunk back before the next drain so a single burst
    // does not keep a large buffer alive.
    private static final int MAX_RETAINED_BATCH_CHARS = 256 * 1024;

    private static final ConcurrentLinkedQueue<LogEntry> queue = new ConcurrentLinkedQueue<>();
    private static final int capacity = IxledexLogSettings.QUEUE_CAPACITY;
    /**
     * Counts entries that are reserved or still in the queue, so the capacity check needs no lock
     * and never calls ConcurrentLinkedQueue.size, which walks the whole queue.
     */
    private static final AtomicInteger queued = new AtomicInteger();
    private static final AtomicInteger dropped = new AtomicInteger();
    private static final AtomicInteger failures = new AtomicInteger();
    /**
     * Both counters only grow; flush compares writtenCount against a snapshot of this one.
     */
    private static final AtomicLong enqueuedCount = new AtomicLong();
    private static final AtomicLong writtenCount = new AtomicLong();

    /**
     * Volatile flag set by the writer before it re-checks the queue, so producers can skip unpark
     * calls while the writer is busy.
     */
    private static volatile boolean writerParked;

    private static final Thread writer = new Thread(AsyncLogSink::writerLoop, "ixledex-log-writer");

    static {
        writer.setDaemon(true);
        writer.start();
        try {
            // The writer is a daemon and would stop with the JVM, so this hook gives it up to 2000
            // ms to print what is queued.
            Runtime.getRuntime().addShutdownHook(new Thread(() -> flush(2000L), "ixledex-log-flush"));
        } catch (IllegalStateException | SecurityException ignored) {
            // shutdown hooks unavailable; explicit flush still works
        }
    }

    private AsyncLogSink() {
    }

    static boolean enqueue(LogEntry entry) {
        // Example: with capacity 16384, the 16385th outstanding reservation sees 16385 > 16384,
        // gives the slot back and counts a drop, and the entry is never added.
        if (queued.incrementAndGet() > capacity) {
            // bound the backlog: shed the newest entry rather than grow without limit
            queued.decrementAndGet();
            dropped.incrementAndGet();
            return false;
        }
        queue.add(entry);
        enqueuedCount.incrementAndGet();
        // park sets the flag before it checks isEmpty, so an entry added after that check is
        // followed by an unpark here, and the pending permit makes parkNanos return at once.
        if (writerParked) {
            LockSupport.unpark(writer);
        }
        return true;
    }

    static boolean flush(long timeoutMillis) {
        // Waits only for entries enqueued before this snapshot; entries added later may still be
        // pending when this returns true. It spins with unpark and yield rather than sleeping, and
        // a zero timeout returns false unless the writer has already caught up.
        long target = enqueuedCount.get();
        long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMillis);
        while (writtenCount.get() < target) {
            if (System.nanoTime() >= deadline) {
                return false;
            }
            LockSupport.unpark(writer);
            Thread.yield();
        }
        return true;
    }

    static int failureCount() {
        return failures.get();
    }

    private static void writerLoop() {
        StringBuilder batch = new StringBuilder(INITIAL_BATCH_CHARS);
        while (true) {
            try {
                if (drainOnce(batch) == 0) {
                    park();
                }
            } catch (Throwable failure) {
                // a render or IO fault must not kill the only writer: drop the batch, recycle the buffer, back off
                batch = new StringBuilder(INITIAL_BATCH_CHARS);
                // The dropped entries were polled already; they count as written so flush does not wait on them.
                writtenCount.set(Math.max(writtenCount.get(), enqueuedCount.get() - queued.get()));
                reportFailure(failure);
                // Backs off for 100 ms so a persistent fault does not become a hot loop.
                LockSupport.parkNanos(TimeUnit.MILLISECONDS.toNanos(100));
            }
        }
    }

    private static int drainOnce(StringBuilder batch) {
        batch.setLength(0);
        // setLength(0) keeps the capacity, so an oversized buffer has to be trimmed explicitly.
        if (batch.capacity() > MAX_RETAINED_BATCH_CHARS) {
            batch.trimToSize();
            batch.ensureCapacity(INITIAL_BATCH_CHARS);
        }
        // getAndSet(0) claims the drop count, so each drop is reported once, even in a batch with
        // no entries.
        int droppedNow = dropped.getAndSet(0);
        if (droppedNow > 0) {
            LogLineFormatter.append(batch, LogsLevel.Warning,
                    "Ixledex log queue overflowed, dropped " + droppedNow + " messages", null);
            batch.append(System.lineSeparator());
        }

        int count = 0;
        LogEntry entry;
        while (count < MAX_BATCH_SIZE && (entry = queue.poll()) != null) {
            // Decrementing right after each poll frees capacity for producers before the batch is
            // printed.
            queued.decrementAndGet();
            count++;
            entry.appendTo(batch);
            batch.append(System.lineSeparator());
        }
        if (batch.length() > 0) {
            System.out.print(batch);
            System.out.flush();
        }
        if (count > 0) {
            // Advanced only after the print succeeds; if printing throws, the catch in writerLoop
            // recomputes it.
            writtenCount.addAndGet(count);
        }
        return count;
    }

    private static void reportFailure(Throwable failure) {
        // Only the first failure is printed to stderr; later ones are just counted for
        // failureCount.
        if (failures.incrementAndGet() > 1) {
            return;
        }
        try {
            System.err.println("[Graftcode:Error] ixledex log writer failed, messages may be lost: " + failure);
        } catch (Throwable ignored) {
            // stderr itself unusable
        }
    }

    private static void park() {
        writerParked = true;
        if (queue.isEmpty()) {
            LockSupport.parkNanos(TimeUnit.MILLISECONDS.toNanos(FLUSH_INTERVAL_MS));
        }
        writerParked = false;
    }
}
