/*
 * Base for tracing handlers in the invocation chain. Subclasses build a Context from an
 * invocation, resolve and send the parent span, and use these lenient parsers to read header
 * values.
 */
package com.huawei.paas.cse.tracing.apm.span;

import org.apache.servicecomb.core.Invocation;
import org.apache.servicecomb.core.handler.impl.AbstractHandler;

import zipkin.Span;

public abstract class TracingHandler extends AbstractHandler {
    protected abstract Context resvParentSpan(Context ctx, Span.Builder newSpan);

    protected abstract void sendParentSpan(Invocation invocation, Context ctx);

    protected abstract Context buildContext(Invocation invocation);

    /**
     * Returns -1 for null, empty or non-numeric text, so callers can treat -1 as "no id".
     */
    protected long parseLong(String s) {
        if (s == null || s.isEmpty()) {
            return -1;
        }
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Null or empty gives false; otherwise only "true", in any letter case, gives true.
     */
    protected boolean parseBoolean(String s) {
        if (s == null || s.isEmpty()) {
            return false;
        }
        return Boolean.parseBoolean(s);
    }
}
