package com.huawei.paas.cse.tcc.api;

/**
 * No transaction is bound to the thread, or none is stored under the given xid.
 */
public class NoExistedTransactionException extends Exception {

  private static final long serialVersionUID = -6624520734574296834L;

  public NoExistedTransactionException() {
    super("tcc transaction does not exist");
  }
}
