/*
 * Before passing a consumer call to the next handler, stamps the invocation context with a
 * transaction type and a source resource ID. When the calling thread has a KPI context, the values
 * come from that context. Otherwise they come from the operation's qualified name and this
 * process's resource ID.
 */
package com.huawei.paas.cse.tracing.apm.kpi;

import com.huawei.paas.cse.tracing.apm.MetaDataMgr;

import org.apache.servicecomb.core.Invocation;
import org.apache.servicecomb.swagger.invocation.AsyncResponse;

public class ConsumerKpiHandler extends KpiHandler {
  public void handle(Invocation invocation, AsyncResponse asyncResp) throws Exception {
    Context ctx = KpiManager.instance().getContext();
    if (ctx != null) {
      invocation.getContext().put(Context.PP_TX_TYPE, ctx.getTxType());
      invocation.getContext().put(Context.PP_RESOURCE_ID, ctx.getSourceResourceId());
    } else {
      invocation.getContext().put(Context.PP_TX_TYPE, invocation.getOperationMeta().getMicroserviceQualifiedName());
      invocation.getContext().put(Context.PP_RESOURCE_ID, MetaDataMgr.resourceId);
    }
    invocation.next(asyncResp);
  }
}
