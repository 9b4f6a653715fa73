package com.huawei.paas.cse.tcc.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * What a caller sends in X-Tcc-Context: the branch's xid and the phase to run.
 */
public class TransactionContext implements Serializable {

  private static final long serialVersionUID = 2839402857193847562L;

  private TransactionXid xid;

  private TransactionStatus status;

  @JsonCreator
  public TransactionContext(@JsonProperty("xid") TransactionXid xid,
      @JsonProperty("status") TransactionStatus status) {
    this.xid = xid;
    this.status = status;
  }

  public TransactionXid getXid() {
    return xid;
  }

  public TransactionStatus getStatus() {
    return status;
  }
}
