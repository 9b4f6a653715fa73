/*
 * Mutable holder for one transaction's record: its name, id, timeout, sub-transaction count,
 * status text and a map of sub-transaction statuses, printable through a reflective toString.
 */
package com.huawei.paas.cse.tcc.upload;

import java.util.Map;

import org.apache.commons.lang.builder.ReflectionToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

public class TccTxInfo {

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
    public TccTxInfo(String txName) {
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

    /**
     * The map is returned as stored, so callers that change it change this object's state too.
     */
    public Map<String, String> getSubTxStatus() {
        return subTxStatus;
    }

    public void setSubTxStatus(Map<String, String> subTxStatus) {
        this.subTxStatus = subTxStatus;
    }

    @Override
    public String toString() {
        // Reflection reads every field, the map included, giving output shaped like
        // TccTxInfo[txName=...,txId=...] in the short-prefix style.
        return ReflectionToStringBuilder.toString(this, ToStringStyle.SHORT_PREFIX_STYLE);
    }
}
