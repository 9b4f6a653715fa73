package com.huawei.paas.cse.tracing.sla;

import com.huawei.paas.cse.tracing.TraceFileAppender;

/**
 * Trace appender whose backup files are found by the key metrics.
 */
public class SLAFileAppender extends TraceFileAppender {
  public SLAFileAppender() {
    super("metrics");
  }
}
