/*
 * A REST endpoint at /kpi/context that returns the tx type and resource id the incoming call
 * carried in its invocation context, joined by '|', so tests can see what a consumer sent.
 */
package com.huawei.paas.cse.tracing.apm;

import org.apache.servicecomb.provider.rest.common.RestSchema;
import org.apache.servicecomb.swagger.invocation.context.ContextUtils;
import org.apache.servicecomb.swagger.invocation.context.InvocationContext;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;

import com.huawei.paas.cse.tracing.apm.kpi.Context;

/**
 * Answers with the KPI values the call carried.
 */
@RestSchema(schemaId = "kpi")
@RequestMapping(path = "/kpi")
public class KpiSchema {
  @GetMapping(path = "/context")
  public String context() {
    InvocationContext context = ContextUtils.getInvocationContext();
    return context.getContext(Context.PP_TX_TYPE) + "|" + context.getContext(Context.PP_RESOURCE_ID);
  }
}
