/*
 * Boots, once per JVM, the registry and servers that every adapter test class shares. boot()
 * starts two plain HTTP servers on free ports and one HTTPS server with a freshly generated key.
 * It then writes a local registry YAML pointing services at those addresses, installs dynamic
 * config and initialises the registry from that file. Last, it sets the nodeIP property on one
 * instance of service 4 and one of service 6. Each server echoes its name, its port and the
 * request URI, so tests can tell from the body which server a request reached. port1 and port2
 * hold real values only after boot() returns.
 */
package com.huawei.paas.cse.adapter;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.servicecomb.config.ConfigUtil;
import org.apache.servicecomb.serviceregistry.RegistryUtils;
import org.apache.servicecomb.serviceregistry.api.registry.MicroserviceInstance;
import org.apache.servicecomb.serviceregistry.client.ServiceRegistryClient;

import com.huawei.paas.cse.adapter.spingmvc.RegistryInitializer;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * One registry for the module's tests: two plain HTTP instances of "remote", an HTTPS server on the
 * CloudSOP port, and services with no instance, a malformed endpoint, no nodeIP or nodeIP on one
 * instance of two.
 */
public final class AdapterTestEnv {
  /**
   * Port the OS picked for the first plain server; 0 until boot() has run.
   */
  public static int port1;

  public static int port2;

  private static boolean booted;

  private AdapterTestEnv() {
  }

  /**
   * synchronized plus the booted flag make every call after the first a no-op. booted is set only
   * at the very end, so a boot that throws midway is attempted again by the next caller.
   */
  public static synchronized void boot() throws Exception {
    if (booted) {
      return;
    }
    // Port 0 lets the OS choose a free port; start() returns the port actually bound, e.g. 40123.
    port1 = start(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0), "plain");
    port2 = start(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0), "plain");
    // Unlike the plain servers, this one binds a fixed port, so boot fails if that port is already
    // taken.
    HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 32018), 0);
    https.setHttpsConfigurator(new HttpsConfigurator(serverContext()));
    start(https, "secure");

    // Relative path, resolved against the working directory; Files.write fails if that directory
    // has no target folder.
    File registry = new File("target/registry.yaml");
    // Ids 1 to 6 are fixed so that tests and the nodeIP updates below can address services by id.
    // "empty" gets no instance, and "malformed" gets an endpoint whose host contains a space.
    Files.write(registry.toPath(), (service("remote", "1", "rest://127.0.0.1:" + port1, "rest://127.0.0.1:" + port2)
        + service("empty", "2") + service("malformed", "3", "rest://bad host:1")
        + service("cloudsop", "4", "rest://127.0.0.1:1") + service("plain", "5", "rest://127.0.0.1:2")
        + service("mixed", "6", "rest://127.0.0.1:3", "rest://127.0.0.1:4"))
        .getBytes(StandardCharsets.UTF_8));
    // Points the registry at the YAML just written, ahead of config installation and registry
    // initialisation.
    System.setProperty("local.registry.file", registry.getAbsolutePath());
    ConfigUtil.installDynamicConfig();
    RegistryInitializer.initRegistry();

    // The client is fetched only after initRegistry has loaded the file; the ids used below come
    // from the YAML above.
    ServiceRegistryClient client = RegistryUtils.getServiceRegistryClient();
    // Service 4 has exactly one instance, so get(0) is that instance. For service 6, which has
    // two, only one instance gets nodeIP and the other is left without it.
    List<MicroserviceInstance> instances = client.getMicroserviceInstance("4", "4");
    client.updateInstanceProperties("4", instances.get(0).getInstanceId(),
        Collections.singletonMap("nodeIP", "127.0.0.1"));
    client.updateInstanceProperties("6", client.getMicroserviceInstance("6", "6").get(0).getInstanceId(),
        Collections.singletonMap("nodeIP", "127.0.0.1"));
    booted = true;
  }

  /**
   * Builds one YAML entry per service, each endpoint becoming its own single-endpoint instance.
   * For example, service("empty", "2") ends with "instances: []", an explicit empty list rather
   * than a key with no value. service("remote", "1", a, b) gives two instances.
   */
  private static String service(String name, String id, String... endpoints) {
    StringBuilder yaml = new StringBuilder(name).append(":\n  - id: \"").append(id)
        .append("\"\n    version: 1.0.0\n    appid: adapter-test\n    instances:")
        .append(endpoints.length == 0 ? " []\n" : "\n");
    for (String endpoint : endpoints) {
      yaml.append("      - endpoints: [\"").append(endpoint).append("\"]\n");
    }
    return yaml.toString();
  }

  /** Each server answers with its name, its port and the path and query it received. */
  private static int start(HttpServer server, String name) {
    // Body is "<name> <port> <path?query>". For example, GET /orders?id=1 on plain server port
    // 40123 answers "plain 40123 /orders?id=1".
    HttpHandler handler = exchange -> {
      byte[] body = (name + " " + exchange.getLocalAddress().getPort() + " " + exchange.getRequestURI())
          .getBytes(StandardCharsets.UTF_8);
      // Passing the exact body length makes the exchange send a fixed Content-Length instead of a
      // chunked body.
      exchange.sendResponseHeaders(200, body.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(body);
      }
    };
    server.createContext("/", handler);
    server.start();
    // With port 0 the real port is known only after binding, so it is read back from the server.
    return server.getAddress().getPort();
  }

  /** A test certificate made with the JDK's keytool; the client trusts the same store. */
  private static SSLContext serverContext() throws Exception {
    // keytool -genkeypair refuses an alias that already exists in the store, so any file left by
    // an earlier run is removed first.
    File store = new File("target/cloudsop.p12");
    store.delete();
    Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
        "-alias", "test", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=127.0.0.1", "-validity", "2",
        "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", "changeit", "-keypass", "changeit")
        .inheritIO().start();
    // A non-zero exit means no usable store was written, so boot stops here.
    if (keytool.waitFor() != 0) {
      throw new IllegalStateException("keytool failed");
    }
    KeyStore keyStore = KeyStore.getInstance("PKCS12");
    keyStore.load(Files.newInputStream(store.toPath()), "changeit".toCharArray());
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(keyStore, "changeit".toCharArray());
    SSLContext context = SSLContext.getInstance("TLS");
    // Only key managers are supplied; the null trust managers and null SecureRandom make the
    // context use the platform defaults.
    context.init(kmf.getKeyManagers(), null, null);
    return context;
  }
}
