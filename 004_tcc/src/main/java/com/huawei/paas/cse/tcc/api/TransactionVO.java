/*
 * A flat, serializable form of a transaction, holding the xid parts and the body as byte arrays
 * and the type and status as ints. Every array is copied on the way in, through the constructor
 * and setters, and again on the way out, through the getters. No caller therefore shares the
 * stored arrays.
 */
package com.huawei.paas.cse.tcc.api;

import java.io.Serializable;
import java.util.Arrays;
import java.util.UUID;

/**
 * Transaction Information
 *
 */
public class TransactionVO implements Serializable {

  private static final long serialVersionUID = -2000728590638530345L;

  private String id;

  private byte[] globalTxId;

  private byte[] branchQualifier;

  private int transactionType;

  // TransactionStatus
  private int status;

  private int retriedCount;

  private byte[] content;

  public TransactionVO() {
  }

  public TransactionVO(String id, byte[] branchQualifier, byte[] content, byte[] globalTxId, int retriedCount,
      int status, int transactionType) {
    this.id = id;
    // Arrays.copyOf throws NullPointerException for a null array, so all three arrays must be
    // non-null here and in the setters.
    this.branchQualifier = Arrays.copyOf(branchQualifier, branchQualifier.length);
    this.content = Arrays.copyOf(content, content.length);
    this.globalTxId = Arrays.copyOf(globalTxId, globalTxId.length);
    this.retriedCount = retriedCount;
    this.status = status;
    this.transactionType = transactionType;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("TransactionVO{globalTxId='");
    // nameUUIDFromBytes hashes the bytes into a type 3 UUID, so the printed value is derived from
    // the global id rather than showing the raw bytes. Equal ids always print the same UUID.
    sb.append(UUID.nameUUIDFromBytes(globalTxId).toString());
    sb.append("', status='");
    sb.append(status);
    sb.append("', TransactionType='");
    sb.append(transactionType);
    sb.append("'}");
    return sb.toString();
  }

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public byte[] getGlobalTxId() {
    // On an object built with the no-argument constructor and never set, this field is null and
    // clone throws a NullPointerException.
    return globalTxId.clone();
  }

  public void setGlobalTxId(byte[] globalTxId) {
    this.globalTxId = Arrays.copyOf(globalTxId, globalTxId.length);
  }

  public byte[] getBranchQualifier() {
    return branchQualifier.clone();
  }

  public void setBranchQualifier(byte[] branchQualifier) {
    this.branchQualifier = Arrays.copyOf(branchQualifier, branchQualifier.length);
  }

  public int getTransactionType() {
    return transactionType;
  }

  public void setTransactionType(int transactionType) {
    this.transactionType = transactionType;
  }

  public int getStatus() {
    return status;
  }

  public void setStatus(int status) {
    this.status = status;
  }

  public int getRetriedCount() {
    return retriedCount;
  }

  public void setRetriedCount(int retriedCount) {
    this.retriedCount = retriedCount;
  }

  public byte[] getContent() {
    return content.clone();
  }

  public void setContent(byte[] content) {
    this.content = Arrays.copyOf(content, content.length);
  }
}
