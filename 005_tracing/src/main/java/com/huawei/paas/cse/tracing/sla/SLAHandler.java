/*
 * Times each provider call passing through the handler chain and queues the record to SLAManager.
 * The start time is taken before the call moves on to the next handler. In the callback the result
 * flag and end time are set and the record is queued. Only then is the response passed back to the
 * caller.
 */
package com.huawei.paas.cse.tracing.sla;

import com.huawei.paas.cse.tracing.Configuration;
import com.huawei.paas.cse.tracing.TracingUtil;

import org.apache.servicecomb.core.Handler;
import org.apache.servicecomb.core.Invocation;
import org.apache.servicecomb.swagger.invocation.AsyncResponse;
import org.apache.servicecomb.swagger.invocation.InvocationType;

public abstract class SLAHandler implements Handler {
    @Override
    public void handle(Invocation invocation, AsyncResponse asyncResp) throws Exception {
        // Timing is skipped when the context carries the ignore key, when the service name was not
        // resolved, or on the consumer side. In each case the chain continues untouched.
        if (invocation.getContext().containsKey(Configuration.CONTEXT_IGNORE_TRACE) || TracingUtil.INSTANCE.getTracingName(invocation).contains(TracingUtil.ERROR_SERVICENAME)
                || InvocationType.CONSUMER.equals(invocation.getInvocationType())) {
            invocation.next(asyncResp);
            return;
        }
        // The tracing name is used as the grouping key that SLAManager batches on.
        SLAData slaData = new SLAData(TracingUtil.INSTANCE.getTracingName(invocation));
        final SLADataItem slaDataItem = SLADataItem.newSLADataItem();
        slaDataItem.withStartTime(System.currentTimeMillis());
        invocation.next(response -> {
            // result "0" marks a successful call, "1" a failed one
            if (response.isSuccessed()) {
                slaDataItem.withResult("0");
            } else {
                slaDataItem.withResult("1");
            }
            slaDataItem.withEndTime(System.currentTimeMillis());
            slaData.addSLADataItem(slaDataItem);
            SLAManager.instance().addSLAData(slaData);
            asyncResp.handle(response);
        });
    }
}
