/*
 * Holds a thread's KPI values, transaction type and source resource ID, which KpiManager keeps in
 * a ThreadLocal. The two constants are the invocation-context keys under which ConsumerKpiHandler
 * forwards these values.
 */
package com.huawei.paas.cse.tracing.apm.kpi;

public class Context {
  public static final String PP_TX_TYPE = "Pinpoint-TxType";

  public static final String PP_RESOURCE_ID = "Pinpoint-SrcResId";

  private String txType;

  private String sourceResourceId;

  public String getTxType() {
    return txType;
  }

  public void setTxType(String txType) {
    this.txType = txType;
  }

  public String getSourceResourceId() {
    return sourceResourceId;
  }

  public void setSourceResourceId(String sourceResourceId) {
    this.sourceResourceId = sourceResourceId;
  }
}
