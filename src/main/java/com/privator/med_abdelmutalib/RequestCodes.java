package com.privator.med_abdelmutalib;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents, a new one on every call so that no two intents replace each other.
 */
public class RequestCodes {

    private static final AtomicInteger lastCode = new AtomicInteger();

    public static int next() {
        // Codes start at 1 and count up within one process; after a restart they start at 1 again.
        return lastCode.incrementAndGet();
    }
}
