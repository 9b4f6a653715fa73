package com.huawei.paas.cse.tracing.sla;

/**
 * Provider-side handler that inherits all timing from SLAHandler unchanged.
 */
public class ProviderSLAHanlder extends SLAHandler {

}
