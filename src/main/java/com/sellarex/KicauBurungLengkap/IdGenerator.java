/*
 * Hands out increasing int codes from one process-wide atomic counter, so concurrent callers get
 * distinct values; the first is 1001.
 */
package com.sellarex.KicauBurungLengkap;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Fresh request codes, so that no two PendingIntents replace each other.
 */
public final class IdGenerator {

    private static final AtomicInteger lastId = new AtomicInteger(1000);

    private IdGenerator() {
    }

    public static int next() {
        return lastId.incrementAndGet();
    }
}
