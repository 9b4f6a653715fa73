/*
 * Builds tracing names from the registered microservice name and the published host name. The
 * result has the form "service:host", or "service:host:schemaQualifiedOperation" when built for an
 * invocation.
 */
package com.huawei.paas.cse.tracing.apm;

import org.apache.servicecomb.core.Invocation;
import org.apache.servicecomb.serviceregistry.RegistryUtils;

public final class TracingUtil {
  public static final TracingUtil INSTANCE = new TracingUtil();

  private TracingUtil() {}

  public String getTracingName(Invocation invocation) {
    String methodName = invocation.getOperationMeta().getSchemaQualifiedName();
    return getTracingName() + ":" + methodName;
  }

  public String getTracingName() {
    return getMicroserviceName() + ":" + getInstanceID();
  }

  public String getMicroserviceName() {
    return RegistryUtils.getMicroservice().getServiceName();
  }

  public String getInstanceID() {
    return RegistryUtils.getPublishHostName();
  }
}
