/*
 * Gathers transaction records keyed by string with three running counters, an upload header and a
 * type label that defaults to "TCC". The counters have no setters and are handed out as live
 * AtomicLong objects, so callers update them in place through the getters.
 */
package com.huawei.paas.cse.tcc.upload;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang.builder.ReflectionToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

public class TccTxInfoCollection {

    private String uploadHead;

    private AtomicLong committed = new AtomicLong(0);

    private AtomicLong rollbacked = new AtomicLong(0);

    private AtomicLong prepared = new AtomicLong(0);

    private String type = "TCC";

    /**
     * Starts empty rather than null, so getTxInfos is usable at once; setTxInfos replaces the
     * whole map reference.
     */
    private Map<String, TccTxInfo> txInfos = new HashMap<>();

    public String getUploadHead() {
        return uploadHead;
    }

    public void setUploadHead(String uploadHead) {
        this.uploadHead = uploadHead;
    }

    public AtomicLong getCommitted() {
        return committed;
    }

    public AtomicLong getRollbacked() {
        return rollbacked;
    }

    public AtomicLong getPrepared() {
        return prepared;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Map<String, TccTxInfo> getTxInfos() {
        return txInfos;
    }

    public void setTxInfos(Map<String, TccTxInfo> txInfos) {
        this.txInfos = txInfos;
    }

    @Override
    public String toString() {
        // Prints each counter's current value and every txInfos entry through TccTxInfo's own
        // toString.
        return ReflectionToStringBuilder.toString(this, ToStringStyle.SHORT_PREFIX_STYLE);
    }
}
