/*
 * Checks RegistryInitializer after AdapterTestEnv.boot(). The running microservice must be
 * adapter-test with one registered instance, and the client it hands out must resolve registry
 * entries by app and name. unregsiterInstance must then remove that instance.
 */
package com.huawei.paas.cse.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.apache.servicecomb.serviceregistry.client.ServiceRegistryClient;
import org.junit.BeforeClass;
import org.junit.Test;

import com.huawei.paas.cse.adapter.spingmvc.RegistryInitializer;

public class RegistryInitializerTest {
  @BeforeClass
  public static void boot() throws Exception {
    AdapterTestEnv.boot();
  }

  @Test
  public void selfLookupsAnswerAndUnregisterRemovesTheInstance() {
    assertEquals("adapter-test", RegistryInitializer.getSelfMicroservice().getServiceName());
    String serviceId = RegistryInitializer.getSelfMicroservice().getServiceId();
    String instanceId = RegistryInitializer.getSelfMicroserviceInstance().getInstanceId();
    assertNotNull(instanceId);
    ServiceRegistryClient client = RegistryInitializer.getServiceRegistryClient();
    // "remote" was written with id "1" under appid adapter-test, so looking it up by app, name and
    // "latest" returns "1".
    assertEquals("1", client.getMicroserviceId("adapter-test", "remote", "latest", ""));
    assertEquals(instanceId, client.getMicroserviceInstance(serviceId, serviceId).get(0).getInstanceId());

    // Comes last because it removes the instance the lookups above read. Nothing re-registers it,
    // so any later test in the same JVM runs without it.
    assertTrue(RegistryInitializer.unregsiterInstance());
    assertTrue(client.getMicroserviceInstance(serviceId, serviceId).isEmpty());
  }
}
