/*
 * Reads the APM tracing settings from dynamic configuration on every call, so a changed property
 * takes effect on the next read. Callers reach it through the single shared instance. The
 * send-mode and data-format strings are folded into integer codes, and the discovery and KPI
 * senders branch on those codes.
 */
package com.huawei.paas.cse.tracing.apm;

import com.netflix.config.DynamicPropertyFactory;

public final class Configuration {
  /**
   * Equals 10,000,000. It cancels out in samplingSize, whose result therefore depends only on the
   * sampling rate.
   */
  private static final float SAMPLE_SIZE = 1.0f * 10000 * 1000;

  public static final Configuration INSTANCE = new Configuration();

  public static final String CONTEXT_IGNORE_TRACE = "x-cse-tracing-ignore";

  private Configuration() {}

  public float getSamplingRate() {
    return DynamicPropertyFactory.getInstance().getFloatProperty("cse.tracing.apm.samplingRate", 1).get();
  }

  public int samplingSize() {
    // The expression reduces to 1 / rate, truncated to an int. A rate of 0.25 gives 4 and a rate
    // of 1 gives 1. A rate of 0 gives float infinity, which the cast turns into Integer.MAX_VALUE,
    // and a rate above 1 gives 0.
    return (int) (SAMPLE_SIZE / (SAMPLE_SIZE * getSamplingRate()));
  }

  // 0 = thrift, 1 = json
  public int apmDataFormat() {
    String dataFormat =
        DynamicPropertyFactory.getInstance().getStringProperty("cse.tracing.apm.dataformat", "thrift").get();
    // Only "thrift", in any letter case, maps to 0. Any other value, such as "JSON" or a
    // misspelling, maps to 1.
    return dataFormat.equalsIgnoreCase("thrift")? 0 : 1;
  }

  // 0 = named pipe, 1 = file
  public int apmDataSendMode() {
    String dataSendMode =
        DynamicPropertyFactory.getInstance().getStringProperty("cse.tracing.apm.datasendmode", "NamedPipe").get();
    // Only "NamedPipe", in any letter case, selects the pipe. Any other value selects the file
    // sender.
    return dataSendMode.equalsIgnoreCase("NamedPipe")? 0
        : 1;
  }

  public String getZipkinNamedPipePath() {
    return DynamicPropertyFactory.getInstance()
        .getStringProperty("cse.tracing.apm.sender.zipkin.pipefile", "/paas-apm/collectors/pinpoint/pipes/ats").get();
  }

  public String getKpiNamedPipePath() {
    return DynamicPropertyFactory.getInstance()
        .getStringProperty("cse.tracing.apm.sender.kpi.pipefile", "/paas-apm/collectors/pinpoint/pipes/atps").get();
  }

  public String getDiscoveryNamedPipePath() {
    return DynamicPropertyFactory.getInstance()
        .getStringProperty("cse.tracing.apm.sender.discovery.pipefile", "/paas-apm/collectors/pinpoint/pipes/atps")
        .get();
  }
}
