/*
 * Checks Loadbalancer.replaceURI against the registry that AdapterTestEnv writes. The URI's host
 * is taken as a service name and replaced by one instance's host and port, rotating over that
 * service's instances while scheme, path and query stay unchanged. When no instance is usable, an
 * IOException with a fixed message is thrown.
 */
package com.huawei.paas.cse.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.net.URI;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.BeforeClass;
import org.junit.Test;

import com.huawei.paas.cse.adapter.spingmvc.Loadbalancer;

public class LoadbalancerTest {
  @BeforeClass
  public static void boot() throws Exception {
    AdapterTestEnv.boot();
  }

  @Test
  public void replaceUriAlternatesOverTheInstances() throws Exception {
    // Two calls in a row must reach both instances of "remote"; comparing sets leaves open which
    // instance comes first.
    URI first = Loadbalancer.replaceURI(new URI("http://remote/api/items?id=7"));
    URI second = Loadbalancer.replaceURI(new URI("http://remote/api/items?id=7"));
    assertEquals(new HashSet<>(Arrays.asList("127.0.0.1:" + AdapterTestEnv.port1,
        "127.0.0.1:" + AdapterTestEnv.port2)), new HashSet<>(Arrays.asList(first.getAuthority(),
        second.getAuthority())));
    assertEquals("http", first.getScheme());
    assertEquals("/api/items", first.getPath());
    assertEquals("id=7", first.getQuery());
    // A third call equals the first, so with two instances the rotation repeats every two calls.
    assertEquals(first, Loadbalancer.replaceURI(new URI("http://remote/api/items?id=7")));
  }

  @Test
  public void noUsableInstanceGivesNoServerFound() throws Exception {
    // "unknown" is absent from the registry, "empty" has no instance, and "malformed" has only an
    // endpoint whose host contains a space; all three must fail the same way.
    for (String service : new String[] {"unknown", "empty", "malformed"}) {
      try {
        Loadbalancer.replaceURI(new URI("http://" + service + "/x"));
        fail(service);
      } catch (IOException e) {
        assertEquals("no server found.", e.getMessage());
      }
    }
  }

  @Test
  public void eachServiceKeepsItsOwnRotation() throws Exception {
    URI remote = Loadbalancer.replaceURI(new URI("http://remote/a"));
    URI cloudsop = Loadbalancer.replaceURI(new URI("http://cloudsop/a"));
    assertEquals("127.0.0.1:1", cloudsop.getAuthority());
    assertNotEquals(remote.getAuthority(), Loadbalancer.replaceURI(new URI("http://remote/a")).getAuthority());
  }
}
