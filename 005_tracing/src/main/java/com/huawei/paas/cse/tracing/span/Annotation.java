package com.huawei.paas.cse.tracing.span;

/**
 * A timed event of a span ("cs", "cr", "sr", "ss") at a host; the timestamp, in microseconds, is
 * taken when it is created.
 */
public class Annotation {
    private final String value;

    private final long timestamp = System.currentTimeMillis() * 1000;

    private Endpoint host;

    private Annotation(String value) {
        this.value = value;
    }

    public static Annotation newAnnotation(String value) {
        return new Annotation(value);
    }

    public Annotation withHost(Endpoint host) {
        this.host = host;
        return this;
    }

    public String getValue() {
        return value;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public Endpoint getHost() {
        return host;
    }
}
