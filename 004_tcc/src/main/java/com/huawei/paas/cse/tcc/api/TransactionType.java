/*
 * Root or branch; the file repository stores its ordinal too.
 */
package com.huawei.paas.cse.tcc.api;

public enum TransactionType {
  ROOT,
  BRANCH
}
