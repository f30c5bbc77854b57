/*
 * Uses one process-wide atomic counter: the first call returns 1001, then 1002, and the count
 * starts over in each new process.
 */
package com.velvevia.lagu_nussa_dan_rara.offline;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for PendingIntents, a new one per call.
 */
public final class IntentId {
    private static final AtomicInteger lastId = new AtomicInteger(1000);

    private IntentId() {
    }

    public static int next() {
        return lastId.incrementAndGet();
    }
}
