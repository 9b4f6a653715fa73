package com.huawei.paas.cse.tracing.span;

/**
 * The trace a thread or a call is in: trace, span and parent ids (0 for none), whether it is
 * sampled, and the caller's business tag.
 */
public class Context {
    private long traceId;

    private long spanId;

    private long parentId;

    private boolean sampling;

    private String traceBusiness;

    public long getTraceId() {
        return traceId;
    }

    public void setTraceId(long traceId) {
        this.traceId = traceId;
    }

    public long getSpanId() {
        return spanId;
    }

    public void setSpanId(long spanId) {
        this.spanId = spanId;
    }

    public long getParentId() {
        return parentId;
    }

    public void setParentId(long parentId) {
        this.parentId = parentId;
    }

    public boolean isSampling() {
        return sampling;
    }

    public void setSampling(boolean sampling) {
        this.sampling = sampling;
    }

    public String getTraceBusiness() {
        return traceBusiness;
    }

    public void setTraceBusiness(String traceBusiness) {
        this.traceBusiness = traceBusiness;
    }
}
