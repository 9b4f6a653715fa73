/*
 * Creates a TraceFileAppender whose only constructor argument is the fixed string "talc".
 */
package com.huawei.paas.cse.tracing.span;

import com.huawei.paas.cse.tracing.TraceFileAppender;

public class SpanFileAppender extends TraceFileAppender {

    public SpanFileAppender() {
        super("talc");
    }
}
