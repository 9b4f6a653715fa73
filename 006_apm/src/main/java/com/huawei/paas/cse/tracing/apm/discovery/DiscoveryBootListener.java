/*
 * Starts the one-time discovery report when the boot reaches the AFTER_REGISTRY event, and ignores
 * every other boot event.
 */
package com.huawei.paas.cse.tracing.apm.discovery;

import org.apache.servicecomb.core.BootListener;

public class DiscoveryBootListener implements BootListener {
  @Override
  public void onBootEvent(BootEvent bootEvent) {
    if (bootEvent.getEventType() == EventType.AFTER_REGISTRY) {
      DiscoveryManager.INSTANCE.checkDecoveryDataReady();
    }
  }
}
