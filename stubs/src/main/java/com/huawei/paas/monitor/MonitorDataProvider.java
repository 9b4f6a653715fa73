/*
 * Stand-in for the monitoring uploader's provider interface, which is not available: the uploader
 * (outside this project) polls each provider's data and uploads it under the provider's URL.
 */
package com.huawei.paas.monitor;

public interface MonitorDataProvider {
  String getURL();

  /**
   * The data to upload now, or null when there is nothing new.
   */
  Object getData();
}
