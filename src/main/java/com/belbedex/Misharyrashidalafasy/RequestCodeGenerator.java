/*
 * Hands out codes from one process-wide atomic counter, so callers on different threads never get
 * the same value.
 */
package com.belbedex.Misharyrashidalafasy;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Distinct positive request codes for PendingIntents.
 */
final class RequestCodeGenerator {

    // Seeded from the clock, so a restarted process does not hand out the codes of PendingIntents
    // the system still holds.
    private static final AtomicInteger counter = new AtomicInteger((int) (System.currentTimeMillis() / 1000L) & 0x3FFFFFFF);

    private RequestCodeGenerator() {
    }

    static int next() {
        return counter.incrementAndGet();
    }
}
