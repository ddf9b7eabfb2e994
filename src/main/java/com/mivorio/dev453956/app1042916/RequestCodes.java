/*
 * Hands out request codes from one shared AtomicInteger, so calls from any thread each get a
 * different value, starting at 1 and rising by one each call.
 */
package com.mivorio.dev453956.app1042916;

import java.util.concurrent.atomic.AtomicInteger;

/** Request codes for PendingIntents, a new one on each call so that no two are merged. */
public final class RequestCodes {
    private static final AtomicInteger last = new AtomicInteger();

    private RequestCodes() {
    }

    public static int next() {
        return last.incrementAndGet();
    }
}
