package com.huawei.paas.cse.tcc.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import javax.transaction.xa.Xid;

/**
 * A global transaction id shared by the root and its branches, and a branch qualifier of its own.
 * Both are the bytes of a random UUID string.
 */
public class TransactionXid implements Xid, Serializable {

  private static final long serialVersionUID = -2712883921434398113L;

  private static final int FORMAT_ID = 1;

  private final byte[] globalTransactionId;

  private final byte[] branchQualifier;

  /**
   * A new global id.
   */
  public TransactionXid() {
    this(newId());
  }

  /**
   * The given global id with a new branch qualifier.
   */
  public TransactionXid(byte[] globalTransactionId) {
    this(globalTransactionId, newId());
  }

  @JsonCreator
  private TransactionXid(@JsonProperty("globalTransactionId") byte[] globalTransactionId,
      @JsonProperty("branchQualifier") byte[] branchQualifier) {
    this.globalTransactionId = globalTransactionId.clone();
    this.branchQualifier = branchQualifier.clone();
  }

  private static byte[] newId() {
    return UUID.randomUUID().toString().getBytes(StandardCharsets.UTF_8);
  }

  public TransactionXid createCopy() {
    return new TransactionXid(globalTransactionId, branchQualifier);
  }

  @Override
  public int getFormatId() {
    return FORMAT_ID;
  }

  @Override
  public byte[] getGlobalTransactionId() {
    return globalTransactionId.clone();
  }

  @Override
  public byte[] getBranchQualifier() {
    return branchQualifier.clone();
  }

  @Override
  public String toString() {
    return new String(globalTransactionId, StandardCharsets.UTF_8) + ":"
        + new String(branchQualifier, StandardCharsets.UTF_8);
  }
}
