/*
 * Describes one measured call: its source, destination, transaction type, outcome, and start and
 * end times. Equality and hash use only the three identifying strings. KpiManager can therefore
 * use a message as a map key that groups calls along the same path, whatever their timing or
 * outcome.
 */
package com.huawei.paas.cse.tracing.apm.kpi;

import com.fasterxml.jackson.annotation.JsonIgnore;

public class KpiMessage {
  protected String sourceResouceId;

  protected String destResouceId;

  protected String transactionType;

  @JsonIgnore
  protected boolean success;

  @JsonIgnore
  protected long startTime;

  @JsonIgnore
  protected long endTime;

  /**
   * -1 marks a hash that has not been computed yet. The value is cached after the first hashCode
   * call.
   */
  @JsonIgnore
  protected int hashCode = -1;

  public KpiMessage() {
  }

  public KpiMessage(String sourceResouceId, String destResouceId, String transactionType) {
    this.sourceResouceId = sourceResouceId;
    this.destResouceId = destResouceId;
    this.transactionType = transactionType;
  }

  @Override
  public int hashCode() {
    if (this.hashCode == -1) {
      // All three identifiers must be non-null. They must not change once the message is used as a
      // map key, because the cached hash would no longer match them. A genuine result of -1 is
      // simply recomputed on every call.
      this.hashCode = sourceResouceId.hashCode() ^ destResouceId.hashCode() ^ transactionType.hashCode();
    }
    return this.hashCode;
  }

  @Override
  public boolean equals(Object other) {
    if (other instanceof KpiMessage) {
      KpiMessage m = (KpiMessage) other;
      // A null identifier on this object throws a NullPointerException.
      return sourceResouceId.equals(m.sourceResouceId) &&
          destResouceId.equals(m.destResouceId) &&
          transactionType.equals(m.transactionType);
    } else {
      return false;
    }
  }

  public String getSourceResouceId() {
    return sourceResouceId;
  }

  public void setSourceResouceId(String sourceResouceId) {
    this.sourceResouceId = sourceResouceId;
  }

  public String getDestResouceId() {
    return destResouceId;
  }

  public void setDestResouceId(String destResouceId) {
    this.destResouceId = destResouceId;
  }

  public String getTransactionType() {
    return transactionType;
  }

  public void setTransactionType(String transactionType) {
    this.transactionType = transactionType;
  }

  public boolean isSuccess() {
    return success;
  }

  public void setSuccess(boolean success) {
    this.success = success;
  }

  public long getStartTime() {
    return startTime;
  }

  public void setStartTime(long startTime) {
    this.startTime = startTime;
  }

  public long getEndTime() {
    return endTime;
  }

  public void setEndTime(long endTime) {
    this.endTime = endTime;
  }

  public int getHashCode() {
    return hashCode;
  }

  public void setHashCode(int hashCode) {
    this.hashCode = hashCode;
  }
}
