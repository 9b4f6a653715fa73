/*
 * Describes one transaction for upload: a name set at construction, plus an id, timeout,
 * sub-transaction count, status string and map of sub-transaction statuses, all filled through
 * setters.
 */
package com.huawei.paas.cse.narayana.upload;

import java.util.Map;

public class TxInfo {
    private String txName;
    private String txId;
    /**
     * The numeric fields read 0 until set; the other fields besides txName stay null, and
     * subTxStatus is never created here.
     */
    private long txTimeout;
    private int subTxCount;
    private String txStatus;
    private Map<String, String> subTxStatus;

    public TxInfo(String txName) {
        this.txName = txName;
    }

    public String getTxName() {
        return txName;
    }

    public void setTxName(String txName) {
        this.txName = txName;
    }

    public String getTxId() {
        return txId;
    }

    public void setTxId(String txId) {
        this.txId = txId;
    }

    public long getTxTimeout() {
        return txTimeout;
    }

    public void setTxTimeout(long txTimeout) {
        this.txTimeout = txTimeout;
    }

    public int getSubTxCount() {
        return subTxCount;
    }

    public void setSubTxCount(int subTxCount) {
        this.subTxCount = subTxCount;
    }

    public String getTxStatus() {
        return txStatus;
    }

    public void setTxStatus(String txStatus) {
        this.txStatus = txStatus;
    }

    public Map<String, String> getSubTxStatus() {
        return subTxStatus;
    }

    /**
     * The map is stored as given, not copied, so later changes by the caller show through
     * getSubTxStatus.
     */
    public void setSubTxStatus(Map<String, String> subTxStatus) {
        this.subTxStatus = subTxStatus;
    }
}
