/*
 * Issues ids from one process-wide atomic counter that starts at 1, so concurrent callers get
 * distinct ids until the int wraps.
 */
package com.galvolix.thechainsmokerssongs2019;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out ids, for example request codes, that differ on every call. */
public final class IdGenerator {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    private IdGenerator() {
    }

    /** A new id on every call. */
    public static int next() {
        return NEXT_ID.getAndIncrement();
    }
}
