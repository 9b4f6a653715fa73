/*
 * Holds the state of one named transaction: its id, timeout, number of sub-transactions, overall
 * status and a map of string statuses keyed by string, each read and written through a plain
 * getter and setter.
 */
package com.huawei.paas.upload;

import java.util.Map;

public class TxInfo {
    private String txName;

    private String txId;

    private long txTimeout;

    private int subTxCount;

    private String txStatus;

    private Map<String, String> subTxStatus;

    /**
     * Only the name is set here; txId, txStatus and subTxStatus stay null and txTimeout and
     * subTxCount stay 0 until their setters run.
     */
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
     * Stores the caller's map itself, so later changes to that map show through getSubTxStatus.
     */
    public void setSubTxStatus(Map<String, String> subTxStatus) {
        this.subTxStatus = subTxStatus;
    }
}
