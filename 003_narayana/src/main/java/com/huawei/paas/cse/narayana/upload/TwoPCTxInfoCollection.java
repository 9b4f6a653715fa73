/*
 * Holds a two-phase-commit transaction summary for upload: a header string, counters for
 * committed, rolled-back and prepared transactions, a type label defaulting to the 2PC constant,
 * and a map of TxInfo records keyed by string.
 */
package com.huawei.paas.cse.narayana.upload;

import com.huawei.paas.cse.narayana.constants.Constants;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public class TwoPCTxInfoCollection {
    private String uploadHead;
    /**
     * No setters exist, so each counter starts at zero and is counted by incrementing the instance
     * its getter returns.
     */
    private AtomicLong committed = new AtomicLong(0L);
    private AtomicLong rollbacked = new AtomicLong(0L);
    private AtomicLong prepared = new AtomicLong(0L);

    private String type = Constants.TX_TYPE_2PC;
    /**
     * getTxInfos returns this same map, so callers add entries here directly; setTxInfos replaces
     * it outright.
     */
    private Map<String, TxInfo> txInfos = new HashMap<String, TxInfo>();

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

    public void setTxInfos(Map<String, TxInfo> txInfos) {
        this.txInfos = txInfos;
    }
}
