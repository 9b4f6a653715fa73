package com.huawei.paas.cse.tracing.apm.sender;

/**
 * Ships one serialized APM record (discovery, KPI or spans) to the collector.
 */
public interface DataSender {
  void send(byte[] data);
}
