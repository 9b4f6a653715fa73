/*
 * Records the server side of an incoming call as a span and publishes its trace ids on the current
 * thread for nested outgoing calls. buildContext rebuilds a Context from the x- headers, or makes
 * a fresh sampling decision when no trace id header is present. resvParentSpan reuses the caller's
 * ids or starts a new trace, and sendParentSpan stores the context in TraceManager's thread-local.
 * A sampled span gets "sr" on arrival and "ss" plus result annotations on response. On both paths
 * the response callback clears the thread-local before passing the response on.
 */
package com.huawei.paas.cse.tracing.span;

import com.huawei.paas.cse.tracing.Configuration;
import com.huawei.paas.cse.tracing.TracingUtil;

import org.apache.servicecomb.core.Invocation;
import org.apache.servicecomb.core.Transport;
import org.apache.servicecomb.foundation.common.net.IpPort;
import org.apache.servicecomb.swagger.invocation.AsyncResponse;

public class ProviderTracingHandler extends TracingHandler {

    @Override
    public void handle(Invocation invocation, AsyncResponse asyncResp) throws Exception {
        if (invocation.getContext().containsKey(Configuration.CONTEXT_IGNORE_TRACE)) {
            invocation.next(asyncResp);
            return;
        }

        Context context = buildContext(invocation);
        Transport transport = invocation.getTransport();
        // Without a transport there is no published address for the annotations, so the call
        // proceeds unsampled.
        IpPort iport = transport == null ? null : ((IpPort) transport.getPublishEndpoint().getAddress());
        if (context.isSampling() && null != iport) {
            Span span = new Span();
            span.setName(TracingUtil.INSTANCE.getTracingName(invocation));
            context = resvParentSpan(context, span);
            sendParentSpan(invocation, context);
            span.addAnnotation(
                    Annotation.newAnnotation("sr").withHost(Endpoint.newEndpoint().withIp(iport.getHostOrIp()).withPort(String.valueOf(iport.getPort()))));
            invocation.next(response -> {
                span.addAnnotation(
                        Annotation.newAnnotation("ss").withHost(Endpoint.newEndpoint().withIp(iport.getHostOrIp()).withPort(String.valueOf(iport.getPort()))));
                if (response.isSuccessed()) {
                    span.addBinaryAnnotation(
                            BinaryAnnotation.newBinaryAnnotation().withKey(BinaryAnnotation.KEY_RESULT).withType(BinaryAnnotation.TYPE_INT8).withValue(BinaryAnnotation.VAULE_SUCCESS));
                } else {
                    span.addBinaryAnnotation(
                            BinaryAnnotation.newBinaryAnnotation().withKey(BinaryAnnotation.KEY_RESULT).withType(BinaryAnnotation.TYPE_INT8).withValue(BinaryAnnotation.VAULE_FAILURE));
                }
                span.addBinaryAnnotation(BinaryAnnotation.newBinaryAnnotation().withKey(BinaryAnnotation.KEY_TYPE).withType(BinaryAnnotation.TYPE_INT8).withValue(BinaryAnnotation.VAULE_HTTP));
                span.addBinaryAnnotation(BinaryAnnotation.newBinaryAnnotation().withKey(BinaryAnnotation.KEY_APPEND).withType(BinaryAnnotation.TYPE_STRING)
                        .withValue(invocation.getOperationMeta().getSchemaQualifiedName()));
                TraceManager.instance().addSpan(span);
                // Clearing the thread-local stops this request's trace ids from being picked up by
                // later consumer calls on the thread that runs this callback.
                TraceManager.instance().setContext(null);
                asyncResp.handle(response);
            });
        } else {
            sendParentSpan(invocation, context);
            invocation.next(response -> {
                TraceManager.instance().setContext(null);
                asyncResp.handle(response);
            });
        }
    }

    @Override
    protected Context buildContext(Invocation invocation) {
        Context context = new Context();
        // parseLong yields -1 for an absent, empty or non-numeric header, which marks a call with
        // no incoming trace. A tracing consumer always writes this header, so its calls take the
        // header branch and use its x-sampling flag.
        long traceId = parseLong(invocation.getContext().get("x-trace-id"));
        if (traceId == -1)
            context.setSampling(TraceManager.instance().isSampling());
        else {
            context.setTraceId(parseLong(invocation.getContext().get("x-trace-id")));
            context.setSpanId(parseLong(invocation.getContext().get("x-span-id")));
            context.setParentId(parseLong(invocation.getContext().get("x-parent-id")));
            context.setSampling(parseBoolean(invocation.getContext().get("x-sampling")));
            context.setTraceBusiness(invocation.getContext().get("x-trace-business"));
        }
        return context;
    }

    @Override
    protected Context resvParentSpan(Context context, Span span) {
        if (context.getTraceId() != 0) {
            span.setTraceId(context.getTraceId());
            // The span takes the caller's span id and parent id instead of a new id, so the client
            // and server sides of one call share a span id.
            span.setId(context.getSpanId());
            span.setParentId(context.getParentId());
        } else {
            span.setTraceId(IDGenerator.generateTraceID());
            span.setId(IDGenerator.generateSpanID());
            span.setParentId(0);
            context.setTraceId(span.getTraceId());
            context.setSpanId(span.getId());
            context.setParentId(span.getParentId());
        }
        return context;
    }

    @Override
    protected void sendParentSpan(Invocation invocation, Context context) {
        TraceManager.instance().setContext(context);

    }

}
