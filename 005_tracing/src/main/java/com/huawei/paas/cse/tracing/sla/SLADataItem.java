package com.huawei.paas.cse.tracing.sla;

/**
 * One provider call's start and end time in milliseconds and its result ("0" success, "1"
 * failure); written as JSON through its getters.
 */
public class SLADataItem {
    private long startTime;

    private long endTime;

    private String result;

    public static SLADataItem newSLADataItem() {
        return new SLADataItem();
    }

    public SLADataItem withStartTime(long startTime) {
        this.startTime = startTime;
        return this;
    }

    public SLADataItem withEndTime(long endTime) {
        this.endTime = endTime;
        return this;
    }

    public SLADataItem withResult(String result) {
        this.result = result;
        return this;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public String getResult() {
        return result;
    }
}
