/*
 * Groups TxInfo entries in a map keyed by string, together with counters of prepared, committed
 * and rolled-back outcomes and collection-level timeout and sub-transaction count values. The
 * counters are AtomicLong objects returned by reference, so callers update them in place, while
 * the map is a plain HashMap.
 */
package com.huawei.paas.upload;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public class TxInfoCollection {
    private String uploadHead;

    /**
     * No setter exists for the counters; each starts at 0 and changes only through the AtomicLong
     * its getter returns.
     */
    private AtomicLong committed = new AtomicLong(0);

    private AtomicLong rollbacked = new AtomicLong(0);

    private AtomicLong prepared = new AtomicLong(0);

    private String type;

    private Map<String, TxInfo> txInfos = new HashMap<>();

    private int subTxCount;

    private long txTimeout;

    /**
     * Leaves type null, but the map and counters still come from their field initializers.
     */
    public TxInfoCollection() {

    }

    public TxInfoCollection(String type) {
        this.type = type;
    }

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

    public Map<String, TxInfo> getTxInfos() {
        return txInfos;
    }

    /**
     * Replaces the held map with the given one; passing null makes getTxInfos return null.
     */
    public void setTxInfos(Map<String, TxInfo> txInfos) {
        this.txInfos = txInfos;
    }

    public int getSubTxCount() {
        return subTxCount;
    }

    public void setSubTxCount(int subTxCount) {
        this.subTxCount = subTxCount;
    }

    public long getTxTimeout() {
        return txTimeout;
    }

    public void setTxTimeout(long txTimeout) {
        this.txTimeout = txTimeout;
    }
}
