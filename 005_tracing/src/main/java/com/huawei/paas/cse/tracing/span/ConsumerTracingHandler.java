/*
 * Records the client side of an outgoing call as a span and forwards the trace ids to the callee
 * through the invocation context. handle takes the thread's current Context, which
 * ProviderTracingHandler sets while it serves a request, or else starts a new Context with a fresh
 * sampling decision. resvParentSpan then assigns ids and sendParentSpan writes the x- headers. A
 * sampled span gets "cs" before the call, then "cr" and result annotations in the response
 * callback, and is queued on TraceManager before the response is passed on.
 */
package com.huawei.paas.cse.tracing.span;

import com.huawei.paas.cse.tracing.Configuration;
import com.huawei.paas.cse.tracing.TracingUtil;

import org.apache.servicecomb.core.Invocation;
import org.apache.servicecomb.foundation.common.net.IpPort;
import org.apache.servicecomb.swagger.invocation.AsyncResponse;

public class ConsumerTracingHandler extends TracingHandler {
    @Override
    public void handle(Invocation invocation, AsyncResponse asyncResp) throws Exception {
        // Invocations marked to skip tracing go straight down the chain, with no headers written.
        if (invocation.getContext().containsKey(Configuration.CONTEXT_IGNORE_TRACE)) {
            invocation.next(asyncResp);
            return;
        }

        Context context = buildContext(invocation);
        IpPort ipport = ((IpPort) invocation.getEndpoint().getAddress());
        // A span is built only when sampling is on and the endpoint address is known, since both
        // annotations need its host and port.
        if (context.isSampling() && null != ipport) {
            Span span = new Span();
            span.setName(TracingUtil.INSTANCE.getTracingName(invocation));
            context = resvParentSpan(context, span);
            sendParentSpan(invocation, context);
            span.addAnnotation(Annotation.newAnnotation("cs")
                    .withHost(Endpoint.newEndpoint().withIp(ipport.getHostOrIp()).withPort(String.valueOf(ipport.getPort()))));
            invocation.next(response -> {
                span.addAnnotation(Annotation.newAnnotation("cr")
                        .withHost(Endpoint.newEndpoint().withIp(ipport.getHostOrIp()).withPort(String.valueOf(ipport.getPort()))));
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
                asyncResp.handle(response);
            });
        } else {
            // Headers are still written on this path, so the provider uses the caller's x-sampling
            // value instead of drawing its own sampling decision.
            sendParentSpan(invocation, context);
            invocation.next(asyncResp);
        }
    }

    @Override
    protected Context resvParentSpan(Context context, Span span) {
        // A nonzero trace id means an enclosing trace exists, so the new span becomes a child of
        // the context's current span; otherwise it starts a new trace with parent 0.
        if (context.getTraceId() != 0) {
            span.setTraceId(context.getTraceId());
            span.setParentId(context.getSpanId());
        } else {
            span.setTraceId(IDGenerator.generateTraceID());
            span.setParentId(0);
            context.setTraceId(span.getTraceId());
        }
        span.setId(IDGenerator.generateSpanID());
        context.setSpanId(span.getId());
        context.setParentId(span.getParentId());

        return context;
    }

    @Override
    protected void sendParentSpan(Invocation invocation, Context context) {
        invocation.getContext().put("x-trace-id", String.valueOf(context.getTraceId()));
        invocation.getContext().put("x-span-id", String.valueOf(context.getSpanId()));
        invocation.getContext().put("x-parent-id", String.valueOf(context.getParentId()));
        invocation.getContext().put("x-sampling", String.valueOf(context.isSampling()));
        // The context may be the thread-local object shared with the provider, so restoring its
        // span id keeps later outgoing calls as siblings. Example: the context holds span 5; this
        // call gets span 9 with parent 5, the headers carry 9 and 5, and the span id then returns
        // to 5, so the next call again gets parent 5.
        if (context.getParentId() != 0)
            context.setSpanId(context.getParentId());
    }

    @Override
    protected Context buildContext(Invocation invocation) {
        Context context = TraceManager.instance().getContext();
        if (context == null) {
            context = new Context();
            context.setSampling(TraceManager.instance().isSampling());
        }
        return context;
    }


}
