/*
 * Boots the service with send mode File, waits up to 15 seconds for the discovery file to appear,
 * then expects it to hold exactly one line: the record's thrift toString text, with app and tier.
 */
package com.huawei.paas.cse.tracing.apm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.apache.servicecomb.foundation.common.utils.BeanUtils;
import org.junit.Test;

/**
 * File mode: the discovery record's text lands in the discovery file once the host has booted.
 */
public class DiscoveryFileModeTest {
  @Test
  public void discoveryTextLandsInTheDiscoveryFile() throws Exception {
    File file = new File("apm_discovery.dat");
    // Deleting any old file makes the one-line check count only this boot's record; both
    // properties must be set before BeanUtils.init.
    file.delete();
    System.setProperty("cse.tracing.apm.datasendmode", "File");
    System.setProperty("local.registry.file", "no-entries.yaml");
    BeanUtils.init();

    long end = System.currentTimeMillis() + 15000;
    while (!file.exists() && System.currentTimeMillis() < end) {
      Thread.sleep(100);
    }
    List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
    assertEquals(1, lines.size());
    assertTrue(lines.get(0), lines.get(0).startsWith("TDiscoveryInfo(hostname:")
        && lines.get(0).contains("appName:apm-group") && lines.get(0).contains("tier:apm-tier"));
  }
}
