/*
 * Sends requests through SEPRestTemplate and CloudSOPRestTemplate to the servers AdapterTestEnv
 * started, and judges where each landed from the echoed body. The SEP template resolves a service
 * name to a plain HTTP instance in rotation. The other template reaches the HTTPS server through
 * instances that carry nodeIP. Its isAcceptable answers false for services without such an
 * instance or for an invalid host.
 */
package com.huawei.paas.cse.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.web.client.ResourceAccessException;

import com.huawei.paas.cse.adapter.springmvc.impl.CloudSOPRestTemplate;
import com.huawei.paas.cse.adapter.springmvc.impl.SEPRestTemplate;

public class RestTemplatesTest {
  @BeforeClass
  public static void boot() throws Exception {
    AdapterTestEnv.boot();
  }

  @Test
  public void sepRestTemplateSendsByServiceNameRoundRobin() {
    SEPRestTemplate template = new SEPRestTemplate();
    String first = template.getForObject("http://remote/orders?id=1", String.class);
    String second = template.getForObject("http://remote/orders?id=1", String.class);
    // Each body is "plain <port> /orders?id=1", so a set holding both ports shows one call went to
    // each instance.
    assertEquals(new HashSet<>(Arrays.asList("plain " + AdapterTestEnv.port1 + " /orders?id=1",
        "plain " + AdapterTestEnv.port2 + " /orders?id=1")), new HashSet<>(Arrays.asList(first, second)));
  }

  @Test
  public void cloudSopTemplateGoesOverHttpsToTheNodeIp() {
    CloudSOPRestTemplate template = new CloudSOPRestTemplate();
    assertTrue(template.isAcceptable("http://cloudsop/status"));
    // cloudsop's registered endpoint is port 1, yet the answer comes from the secure server on
    // 32018. The request is therefore addressed by nodeIP over HTTPS, not by the endpoint's
    // address.
    assertEquals("secure 32018 /status?full=true",
        template.getForObject("http://cloudsop/status?full=true", String.class));
  }

  @Test
  public void cloudSopTemplateSendsNothingToAnInstanceWithoutNodeIp() {
    CloudSOPRestTemplate template = new CloudSOPRestTemplate();
    int sent = 0;
    // "mixed" has two instances but only one carries nodeIP. Two calls must give exactly one
    // answer and one "No available instance find." failure; counting leaves the order open.
    for (int i = 0; i < 2; i++) {
      try {
        assertEquals("secure 32018 /status", template.getForObject("http://mixed/status", String.class));
        sent++;
      } catch (ResourceAccessException e) {
        assertTrue(e.getMessage(), e.getMessage().contains("No available instance find."));
      }
    }
    assertEquals(1, sent);
  }

  @Test
  public void cloudSopTemplateRefusesInstancesWithoutNodeIp() {
    CloudSOPRestTemplate template = new CloudSOPRestTemplate();
    // "plain" has only an instance without nodeIP, "empty" has none, and "bad host" is not a valid
    // host name.
    assertFalse(template.isAcceptable("http://plain/status"));
    assertFalse(template.isAcceptable("http://empty/status"));
    assertFalse(template.isAcceptable("http://bad host/status"));
  }
}
