/*
 * Transaction phases; the file repository stores the ordinal, so order matters.
 */
package com.huawei.paas.cse.tcc.api;

public enum TransactionStatus {
  TRYING,
  CONFIRMING,
  CANCELLING
}
