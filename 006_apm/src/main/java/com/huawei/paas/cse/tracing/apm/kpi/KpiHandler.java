/*
 * Base for the KPI handlers in the handler chain. It gives subclasses the published host name as
 * the instance ID.
 */
package com.huawei.paas.cse.tracing.apm.kpi;

import com.huawei.paas.cse.tracing.apm.TracingUtil;

import org.apache.servicecomb.core.handler.impl.AbstractHandler;

public abstract class KpiHandler extends AbstractHandler {
  protected String getInstanceId() {
    return TracingUtil.INSTANCE.getInstanceID();
  }
}
