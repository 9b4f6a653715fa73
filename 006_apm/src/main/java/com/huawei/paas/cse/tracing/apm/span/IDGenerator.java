package com.huawei.paas.cse.tracing.apm.span;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

public final class IDGenerator {
    private IDGenerator() {
    }

    /**
     * The high 64 bits of a random UUID, never negative.
     */
    public static long generateTraceID() {
        return Math.abs(UUID.randomUUID().getMostSignificantBits());
    }

    /**
     * The MD5 digest of the text's UTF-8 bytes, in lower-case hex.
     */
    public static String generateIDUsingMD5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
