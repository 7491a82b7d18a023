package com.mivorio.dev516441.app912874;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents: a PendingIntent that matches an existing one by code and
 * intent reuses the old one's extras, so each gets a fresh code.
 */
public final class RequestCodes {
    // Seeded with the time, so codes differ from those of PendingIntents left by an earlier process.
    private static final AtomicInteger last = new AtomicInteger((int) (System.currentTimeMillis() / 1000));

    private RequestCodes() {
    }

    public static int next() {
        return last.incrementAndGet();
    }
}
