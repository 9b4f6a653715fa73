/*
 * Reads tracing settings through dynamic properties, fetching the current value on every call
 * instead of caching it.
 */
package com.huawei.paas.cse.tracing;

import com.netflix.config.DynamicPropertyFactory;

public final class Configuration {
  private Configuration() {
  }

  public static final Configuration INSTANCE = new Configuration();

  public static final String CONTEXT_IGNORE_TRACE = "x-cse-tracing-ignore";

  private static final float SAMPLE_SIZE = 1e7f;

  public boolean isTracingEnabled() {
    return DynamicPropertyFactory.getInstance()
        .getBooleanProperty("servicecomb.tracing.enabled", true).get();
  }

  public float getSamplingRate() {
    return DynamicPropertyFactory.getInstance()
        .getFloatProperty("servicecomb.tracing.samplingRate", 1f).get();
  }

  /**
   * Works out to 1/rate truncated: rate 0.1 gives 1e7/1e6 = 10, rate 1 gives 1, and rate 0 gives a
   * float Infinity, which the cast turns into Integer.MAX_VALUE.
   */
  public int samplingSize() {
    return (int) (SAMPLE_SIZE / (SAMPLE_SIZE * getSamplingRate()));
  }
}
