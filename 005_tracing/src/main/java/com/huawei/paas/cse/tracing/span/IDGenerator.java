/*
 * Produces trace and span ids from the high 64 bits of a random UUID, passed through Math.abs.
 */
package com.huawei.paas.cse.tracing.span;

import java.util.UUID;

public final class IDGenerator {
    private IDGenerator() {
    }
    public static long generateTraceID() {
        return Math.abs(UUID.randomUUID().getMostSignificantBits());
    }

    public static long generateSpanID() {
        return Math.abs(UUID.randomUUID().getMostSignificantBits());
    }
}
