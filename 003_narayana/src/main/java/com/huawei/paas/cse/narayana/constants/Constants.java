package com.huawei.paas.cse.narayana.constants;

public final class Constants {
  /**
   * Path of the transaction manager.
   */
  public static final String TX_MANAGER_PATH = "/tx/transaction-manager";

  public static final String TX_TYPE_2PC = "2PC";

  /**
   * Default version of the microservice.
   */
  public static final String DEFAULT_VERSION = "latest";

  public static final String SERVER_NAME = "rts-server";

  /**
   * Timeout attached to every uploaded transaction record. It is fixed here and not read from the
   * coordinator.
   */
  public static final long TX_TIME_OUT = 20000L;

  /**
   * Prefix of transaction status, will be removed.
   */
  public static final String TX_STATUS_PREFIX = "Transaction";

  private Constants() {
  }
}
