/*
 * Serializable record of one TCC participant, built by Jackson through the @JsonCreator
 * constructor or directly by code. commit and rollback record CONFIRMING or CANCELLING before
 * delegating to the terminator. If the terminator throws, the status still shows the phase that
 * was attempted.
 */
package com.huawei.paas.cse.tcc;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.huawei.paas.cse.tcc.api.TransactionStatus;
import com.huawei.paas.cse.tcc.api.TransactionXid;

import java.io.Serializable;

/**
 * One party of a transaction: its xid, the terminator that confirms or cancels its work, and the
 * phase it was last driven to.
 */
public class Participant implements Serializable {

  private static final long serialVersionUID = 4127729284574843742L;

  private TransactionXid xid;

  private Terminator terminator;

  /**
   * With no setter, Jackson writes this field directly, so a stored status survives a JSON round
   * trip.
   */
  @JsonProperty
  private TransactionStatus txstatus = TransactionStatus.TRYING;

  /**
   * txstatus is not a constructor argument: it starts at TRYING and is overwritten afterwards if
   * the JSON carries one.
   */
  @JsonCreator
  public Participant(@JsonProperty("xid") TransactionXid xid,
      @JsonProperty("terminator") Terminator terminator) {
    this.xid = xid;
    this.terminator = terminator;
  }

  public TransactionXid getXid() {
    return xid;
  }

  public Terminator getTerminator() {
    return terminator;
  }

  public TransactionStatus getTxstatus() {
    return txstatus;
  }

  public void commit() throws Exception {
    // The status is set before the call, so a failing terminator leaves CONFIRMING recorded; its
    // exception is not caught.
    txstatus = TransactionStatus.CONFIRMING;
    terminator.commit();
  }

  public void rollback() throws Exception {
    // Same order as commit: CANCELLING stays recorded if the terminator's rollback throws.
    txstatus = TransactionStatus.CANCELLING;
    terminator.rollback();
  }
}
