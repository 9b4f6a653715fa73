/*
 * Stand-in for the native key-management library (KMC), which is not available: an algorithm
 * number for the library's settings.
 */
package com.huawei.kmc.common;

public enum InnerHashAlgorithm {
  HASH_SM3(1031);

  private final int value;

  InnerHashAlgorithm(int value) {
    this.value = value;
  }

  public int getHashAlg() {
    return value;
  }
}
