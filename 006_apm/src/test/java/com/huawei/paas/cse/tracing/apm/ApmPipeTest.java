/*
 * Boots the service once with a reader thread on a new mkfifo pipe and checks the records arriving
 * there. The reader splits the stream into frames and queues each by category (1 discovery, 2 KPI,
 * 3 spans), and each test takes records from its queue with a timeout. Tests that switch the data
 * format to json restore thrift in finally.
 */
package com.huawei.paas.cse.tracing.apm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.HdrHistogram.Histogram;
import org.apache.servicecomb.core.BootListener.BootEvent;
import org.apache.servicecomb.core.BootListener.EventType;
import org.apache.servicecomb.foundation.common.utils.BeanUtils;
import org.apache.servicecomb.provider.springmvc.reference.RestTemplateBuilder;
import org.apache.servicecomb.serviceregistry.RegistryUtils;
import org.apache.thrift.TDeserializer;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.junit.BeforeClass;
import org.junit.Test;

import com.huawei.apm.thrift.TDiscoveryInfo;
import com.huawei.apm.thrift.TKpiMessage;
import com.huawei.paas.cse.tracing.apm.discovery.DiscoveryBootListener;
import com.huawei.paas.cse.tracing.apm.kpi.Context;
import com.huawei.paas.cse.tracing.apm.kpi.KpiManager;
import com.huawei.paas.cse.tracing.apm.kpi.KpiMessage;
import com.huawei.paas.cse.tracing.apm.span.TraceManager;
import com.netflix.config.ConfigurationManager;

import zipkin.Codec;
import zipkin.Endpoint;
import zipkin.Span;

/**
 * The default named-pipe mode: discovery, KPI and span records all go to one pipe made with
 * mkfifo, and one reader tells them apart by their category.
 */
public class ApmPipeTest {
  private static final Map<Integer, BlockingQueue<byte[]>> FRAMES = new ConcurrentHashMap<>();

  @BeforeClass
  public static void boot() throws Exception {
    File pipe = new File("apm.pipe");
    // Removing any old file lets mkfifo create the pipe; the test needs the mkfifo command to exit
    // with 0.
    pipe.delete();
    assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).inheritIO().start().waitFor());
    Thread reader = new Thread(() -> {
      while (true) {
        // Each frame is a 4-byte category, a 4-byte length and then that many bytes; when every
        // writer closes, readInt throws at end of stream and the outer loop reopens the pipe.
        try (DataInputStream in = new DataInputStream(new FileInputStream(pipe))) {
          while (true) {
            int category = in.readInt();
            byte[] data = new byte[in.readInt()];
            in.readFully(data);
            frames(category).add(data);
          }
        } catch (IOException e) {
          // every writer closed the pipe: open it again
        }
      }
    });
    reader.setDaemon(true);
    reader.start();

    // Set before BeanUtils.init, which boots the service in this JVM.
    System.setProperty("local.registry.file", "no-entries.yaml");
    BeanUtils.init();
  }

  /**
   * computeIfAbsent hands the reader and a waiting test the same queue, whichever of them asks
   * first.
   */
  private static BlockingQueue<byte[]> frames(int category) {
    return FRAMES.computeIfAbsent(category, key -> new LinkedBlockingQueue<>());
  }

  private static byte[] next(int category) throws InterruptedException {
    byte[] frame = frames(category).poll(15, TimeUnit.SECONDS);
    assertNotNull("no record of category " + category, frame);
    return frame;
  }

  private static void dataFormat(String format) {
    ConfigurationManager.getConfigInstance().setProperty("cse.tracing.apm.dataformat", format);
  }

  @Test
  public void discoveryRecordIsSentOnceAfterRegistry() throws Exception {
    TDiscoveryInfo info = new TDiscoveryInfo();
    new TDeserializer(new TBinaryProtocol.Factory()).deserialize(info, next(1));
    String text = info.toString();
    // The runtime name is pid@host on common JVMs, so the text before '@' is the process id.
    String name = ManagementFactory.getRuntimeMXBean().getName();
    for (String field : new String[] {"hostname:" + RegistryUtils.getPublishHostName(),
        "ip:" + RegistryUtils.getPublishAddress(), "appName:apm-group", "tier:apm-tier",
        "pid:" + name.substring(0, name.indexOf('@')), "serviceType:CSE"}) {
      assertTrue(text, text.contains(field));
    }

    // A second AFTER_REGISTRY event must not send another record: nothing of category 1 may arrive
    // within one second.
    new DiscoveryBootListener().onBootEvent(new BootEvent() {
      {
        setEventType(EventType.AFTER_REGISTRY);
      }
    });
    assertNull(frames(1).poll(1, TimeUnit.SECONDS));
  }

  @Test
  public void consumerKpiHandlerPutsTheKpiContextIntoCalls() {
    String url = "cse://apm-test/kpi/context";
    assertEquals("apm-test.kpi.context|" + MetaDataMgr.resourceId,
        RestTemplateBuilder.create().getForObject(url, String.class));

    Context context = new Context();
    context.setTxType("upstream.orders.create");
    context.setSourceResourceId("upstream-resource");
    // A context set on the calling thread replaces the defaults in the call; clearing it in
    // finally keeps later calls on this thread unaffected.
    KpiManager.instance().setContext(context);
    try {
      assertEquals("upstream.orders.create|upstream-resource",
          RestTemplateBuilder.create().getForObject(url, String.class));
    } finally {
      KpiManager.instance().setContext(null);
    }
  }

  private static void addKpiMessages() {
    // Even i go to tx.even and odd i to tx.odd, 500 each; i % 10 of 0 or 1 fails, so each type has
    // 100 failures (i % 10 of 0 for even, 1 for odd) and 400 successes.
    for (int i = 0; i < 1000; i++) {
      KpiMessage message = new KpiMessage("src", "dest", i % 2 == 0 ? "tx.even" : "tx.odd");
      message.setStartTime(1000);
      message.setEndTime(1000 + i % 7);
      message.setSuccess(i % 10 >= 2);
      KpiManager.instance().addKpiMessage(message);
    }
  }

  @Test
  public void kpiManagerFlushesOneAggregateAKey() throws Exception {
    dataFormat("thrift");
    addKpiMessages();
    Map<String, TKpiMessage> aggregates = new HashMap<>();
    // There is one aggregate per transaction type and they may arrive in either order, so they are
    // keyed by type.
    for (int i = 0; i < 2; i++) {
      TKpiMessage message = new TKpiMessage();
      new TDeserializer(new TBinaryProtocol.Factory()).deserialize(message, next(2));
      aggregates.put(message.getTransactionType(), message);
    }
    for (String type : new String[] {"tx.even", "tx.odd"}) {
      TKpiMessage message = aggregates.get(type);
      // Throughput counts all 500 calls of a type; the latency histogram should hold the 400
      // successes and the error histogram the 100 failures.
      assertEquals(500, message.getThroughput());
      assertEquals(400, Histogram.decodeFromCompressedByteBuffer(message.getTotalLatency(), 0).getTotalCount());
      assertEquals(100,
          Histogram.decodeFromCompressedByteBuffer(message.getTotalErrorLatency(), 0).getTotalCount());
    }

    // In json mode a KPI record arrives as the struct's text form; the two records differ by type,
    // so both show throughput 500 yet are unequal.
    dataFormat("json");
    try {
      addKpiMessages();
      String first = new String(next(2), StandardCharsets.UTF_8);
      String second = new String(next(2), StandardCharsets.UTF_8);
      assertTrue(first, first.startsWith("TKpiMessage(") && first.contains("throughput:500"));
      assertTrue(second, second.contains("throughput:500") && !second.equals(first));
    } finally {
      dataFormat("thrift");
    }
  }

  @Test
  public void traceManagerSendsZipkinSpansAsOneBatch() throws Exception {
    Endpoint endpoint = Endpoint.create("apm-test", 127 << 24 | 1, 9096);
    List<Span> spans = Arrays.asList(
        Span.builder().traceId(11).id(12).name("orders.create").timestamp(1000L).duration(5L).build(),
        Span.builder().traceId(11).id(13).parentId(12L).name("stock.reserve").timestamp(1001L).duration(2L)
            .addBinaryAnnotation(zipkin.BinaryAnnotation.create("result", "0", endpoint)).build());
    spans.forEach(TraceManager.instance()::addSpan);
    // Both spans must come back as one list from a single category-3 frame.
    assertEquals(spans, Codec.THRIFT.readSpans(next(3)));

    dataFormat("json");
    try {
      spans.forEach(TraceManager.instance()::addSpan);
      assertEquals(spans, Codec.JSON.readSpans(next(3)));
    } finally {
      dataFormat("thrift");
    }
  }
}
