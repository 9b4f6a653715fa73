/*
 * Contract for delivering one finished span; TraceManager's sender thread calls it.
 */
package com.huawei.paas.cse.tracing.span;

public interface SpanSender {

    void sendSpan(Span s);
}
