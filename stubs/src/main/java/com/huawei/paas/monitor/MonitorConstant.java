/*
 * Stand-in for the monitoring uploader's constants, which are not available.
 */
package com.huawei.paas.monitor;

public final class MonitorConstant {
  /**
   * Where transaction statistics are uploaded.
   */
  public static final String TRANSACTION_URI = "/transaction";

  private MonitorConstant() {
  }
}
