/*
 * Stand-in for the APM collector's thrift types, which are not available: where a KPI's source
 * stands in the call chain.
 */
package com.huawei.apm.thrift;

import org.apache.thrift.TEnum;

public enum SpanType implements TEnum {
  FIRST_FOR_CLIENT(0),
  FIRST_FOR_UNKNOWN(1),
  INTERMEDIATE(2);

  private final int value;

  SpanType(int value) {
    this.value = value;
  }

  @Override
  public int getValue() {
    return value;
  }

  public static SpanType findByValue(int value) {
    for (SpanType type : values()) {
      if (type.value == value) {
        return type;
      }
    }
    return null;
  }
}
