package com.huawei.paas.cse.tracing.sla;

/**
 * Adds nothing to SLAHandler, which passes consumer invocations through untimed.
 */
public class ConsumerSLAHandler extends SLAHandler {

}
