/*
 * Stand-in for the native key-management library (KMC), which is not available: the error the
 * library reports.
 */
package com.huawei.kmc.common;

public class AppException extends Exception {
  private static final long serialVersionUID = 1L;

  public AppException(String message) {
    super(message);
  }
}
