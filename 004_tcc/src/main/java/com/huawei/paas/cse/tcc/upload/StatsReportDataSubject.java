/*
 * Lists the roles under which a transaction reports statistics, each with a name and an index.
 * TccTxInfoUploadUtils compares them by name and counts only CLIENT. The private setters are not
 * called within this enum, so the values stay as declared.
 */
package com.huawei.paas.cse.tcc.upload;

public enum StatsReportDataSubject {
  DEFAULT("default", 0),
  CLIENT("client", 1),
  SERVER("server", 2);
  private String srName;
  private int srIndex;

  StatsReportDataSubject(String srName, int srIndex) {
    this.srName = srName;
    this.srIndex = srIndex;
  }

  public String getSrName() {
    return srName;
  }

  @SuppressWarnings("unused")
  private void setSrName(String srName) {
    this.srName = srName;
  }

  public int getSrIndex() {
    return srIndex;
  }

  @SuppressWarnings("unused")
  private void setSrIndex(int srIndex) {
    this.srIndex = srIndex;
  }
}
