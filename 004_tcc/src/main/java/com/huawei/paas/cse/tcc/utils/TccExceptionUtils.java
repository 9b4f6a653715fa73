package com.huawei.paas.cse.tcc.utils;

import org.apache.servicecomb.swagger.invocation.InvocationType;

public final class TccExceptionUtils {
  private TccExceptionUtils() {
  }

  /**
   * The error for a TCC handler configured in the other kind of chain than it serves.
   */
  public static IllegalStateException tccHandlerMismatch(String handlerName, String serviceName,
      InvocationType expectedType) {
    return new IllegalStateException(String.format(
        "tcc handler %s of microservice %s is not in a %s handler chain", handlerName, serviceName,
        expectedType));
  }
}
