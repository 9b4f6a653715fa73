/*
 * Stand-in for the native key-management library (KMC), which is not available: an algorithm
 * number for the library's settings.
 */
package com.huawei.kmc.common;

public enum InnerKdfAlgorithm {
  PBKDF2_HMAC_SM3(1032);

  private final int value;

  InnerKdfAlgorithm(int value) {
    this.value = value;
  }

  public int getKdfAlg() {
    return value;
  }
}
