/*
 * Holds one transaction id per thread: get() creates the thread's context on first use and stores
 * it, so every caller on that thread shares and overwrites the same id.
 */
package com.huawei.paas.cse.narayana.api;

public class TransactionContext {
  public static final String TRANSACION_ID = "TwoPC_Transaction_ID";

  private static ThreadLocal<TransactionContext> contexts = new ThreadLocal<>();

  /**
   * Null or an empty string both mean no transaction to the callers that check it.
   */
  private String transactionId;

  public static final TransactionContext get() {
    TransactionContext context = contexts.get();
    if (null == context) {
      context = new TransactionContext();
      contexts.set(context);
    }

    return context;
  }

  public String getTransactionId() {
    return transactionId;
  }

  public void setTransactionId(String transactionId) {
    this.transactionId = transactionId;
  }
}
