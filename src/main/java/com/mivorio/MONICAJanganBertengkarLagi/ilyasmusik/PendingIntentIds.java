/*
 * Hands out increasing request codes from one atomic counter, so concurrent callers never get the
 * same value.
 */
package com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents, a new one each call, so that no two PendingIntents match.
 */
public final class PendingIntentIds {
    /**
     * The first call returns 1001.
     */
    private static final AtomicInteger lastId = new AtomicInteger(1000);

    private PendingIntentIds() {
    }

    public static int next() {
        return lastId.incrementAndGet();
    }
}
