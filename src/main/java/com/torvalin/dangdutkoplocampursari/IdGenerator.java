package com.torvalin.dangdutkoplocampursari;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out distinct ids for the life of the process, for instance PendingIntent request codes.
 */
final class IdGenerator {

    private static final AtomicInteger lastId = new AtomicInteger();

    private IdGenerator() {
    }

    /** A new id on each call: 1, 2, 3, ... */
    static int next() {
        // Atomic, so concurrent callers never get the same id.
        return lastId.incrementAndGet();
    }
}
