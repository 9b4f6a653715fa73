/*
 * Base for the consumer and provider tracing handlers, which supply context building, span id
 * assignment and id propagation; it also parses header strings without throwing.
 */
package com.huawei.paas.cse.tracing.span;

import org.apache.servicecomb.core.Handler;
import org.apache.servicecomb.core.Invocation;

public abstract class TracingHandler implements Handler {
    protected abstract Context resvParentSpan(Context c, Span span);

    protected abstract void sendParentSpan(Invocation invocation, Context c);

    protected abstract Context buildContext(Invocation invocation);

    /**
     * Null, empty or non-numeric input returns -1, which callers treat as no value.
     */
    protected long parseLong(String v) {
        if (null == v || v.isEmpty())
            return -1;
        try {
            return Long.parseLong(v);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    protected boolean parseBoolean(String v) {
        if (null == v || v.isEmpty())
            return false;
        return Boolean.parseBoolean(v);
    }
}
