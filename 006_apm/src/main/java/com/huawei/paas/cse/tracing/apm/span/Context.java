package com.huawei.paas.cse.tracing.apm.span;

/**
 * The trace state that TraceManager keeps per thread for the tracing handlers.
 */
public class Context {
}
