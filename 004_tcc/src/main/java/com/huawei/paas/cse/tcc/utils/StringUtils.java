/*
 * Null-safe check that a string has at least one character.
 */
package com.huawei.paas.cse.tcc.utils;

public final class StringUtils {
  private StringUtils() {
  }

  public static boolean isNotEmpty(String value) {
    return value != null && !value.isEmpty();
  }
}
