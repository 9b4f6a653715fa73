/*
 * Boots, once per JVM, a Narayana REST-AT coordinator and the host for the narayana tests. It
 * empties the object store, enables coordinator statistics and serves TMApplication on Undertow at
 * a free local port. It then writes a registry with one rts-server instance at that port, boots
 * the stack with BeanUtils.init and stores the coordinator's root URL as that instance's baseURI
 * property. get() and statistic() read the coordinator over HTTP for the tests.
 */
package com.huawei.paas.cse.narayana;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;

import org.apache.servicecomb.foundation.common.utils.BeanUtils;
import org.apache.servicecomb.serviceregistry.RegistryUtils;
import org.apache.servicecomb.serviceregistry.client.ServiceRegistryClient;
import org.jboss.jbossts.star.service.TMApplication;
import org.jboss.jbossts.star.util.TxSupport;
import org.jboss.resteasy.plugins.server.undertow.UndertowJaxrsServer;

import io.undertow.Undertow;

/**
 * The real REST-AT coordinator on 127.0.0.1, registered as rts-server with its baseURI, and the
 * host booted once for the module's tests.
 */
public final class NarayanaTestEnv {
  public static String coordinator;

  private NarayanaTestEnv() {
  }

  public static synchronized void boot() throws Exception {
    if (coordinator != null) {
      return;
    }
    // Deleting the store keeps transaction records from an earlier run from being picked up.
    File storeDir = new File("target/tx-object-store");
    FileUtils.deleteDirectory(storeDir);
    String store = storeDir.getAbsolutePath();
    // Set before the coordinator starts, so its store lands in the directory just cleaned.
    System.setProperty("ObjectStoreEnvironmentBean.objectStoreDir", store);
    System.setProperty("com.arjuna.ats.arjuna.objectstore.objectStoreDir", store);
    // Without statistics the coordinator has no counters for statistic() to read.
    System.setProperty("CoordinatorEnvironmentBean.enableStatistics", "true");
    int port;
    // The socket only finds a free port and is closed again before Undertow binds that same port.
    try (ServerSocket socket = new ServerSocket(0)) {
      port = socket.getLocalPort();
    }
    new UndertowJaxrsServer().start(Undertow.builder().addHttpListener(port, "127.0.0.1"))
        .deploy(new TMApplication());

    File registry = new File("target/registry.yaml");
    Files.write(registry.toPath(), ("rts-server:\n  - id: rts\n    version: 1.0.0\n    appid: sdk-test\n"
        + "    instances:\n      - endpoints: [\"rest://127.0.0.1:" + port + "\"]\n")
        .getBytes(StandardCharsets.UTF_8));
    System.setProperty("local.registry.file", registry.getAbsolutePath());
    BeanUtils.init();

    ServiceRegistryClient client = RegistryUtils.getServiceRegistryClient();
    // Uses "rts" as both consumer and provider id to find the one instance, then records the
    // coordinator's root URL on it as baseURI.
    client.updateInstanceProperties("rts", client.getMicroserviceInstance("rts", "rts").get(0).getInstanceId(),
        Collections.singletonMap("baseURI", "http://127.0.0.1:" + port));
    coordinator = "http://127.0.0.1:" + port;
  }

  public static String get(String url) throws Exception {
    // Only 200 is listed as an expected status; the request asks for the coordinator's extended
    // status XML.
    return new TxSupport().httpRequest(new int[] {200}, url, "GET", "application/txstatusext+xml", null,
        new HashMap<>());
  }

  /** One of the coordinator's counters: active, prepared, committed, rolledback. */
  public static long statistic(String name) throws Exception {
    // For example, a body containing <committed>3</committed> with name "committed" yields 3. If
    // the tag is absent, find() is false and group(1) throws IllegalStateException.
    Matcher matcher = Pattern.compile("<" + name + ">(\\d+)</").matcher(
        get(coordinator + "/tx/transaction-manager/statistics"));
    matcher.find();
    return Long.parseLong(matcher.group(1));
  }
}
