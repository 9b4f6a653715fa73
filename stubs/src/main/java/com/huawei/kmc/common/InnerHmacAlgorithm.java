/*
 * Stand-in for the native key-management library (KMC), which is not available: an algorithm
 * number for the library's settings.
 */
package com.huawei.kmc.common;

public enum InnerHmacAlgorithm {
  HMAC_SM3(2054);

  private final int value;

  InnerHmacAlgorithm(int value) {
    this.value = value;
  }

  public int getHmacAlg() {
    return value;
  }
}
