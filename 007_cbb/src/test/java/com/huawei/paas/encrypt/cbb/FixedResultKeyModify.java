package com.huawei.paas.encrypt.cbb;

import com.huawei.paas.encrypt.cbb.keynamagement.KeyModify;

/**
 * A KeyModify for KeyReplaceTool: modify succeeds, backup and rollback fail.
 */
public class FixedResultKeyModify implements KeyModify {
  @Override
  public boolean modify() {
    return true;
  }

  @Override
  public boolean backup() {
    return false;
  }

  @Override
  public boolean rollback() {
    return false;
  }
}
