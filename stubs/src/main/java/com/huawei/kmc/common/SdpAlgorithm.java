/*
 * Stand-in for the native key-management library (KMC), which is not available: an algorithm
 * number for the library's settings.
 */
package com.huawei.kmc.common;

public enum SdpAlgorithm {
  SM4_CTR(12);

  private final int value;

  SdpAlgorithm(int value) {
    this.value = value;
  }

  public int getSdpAlg() {
    return value;
  }
}
