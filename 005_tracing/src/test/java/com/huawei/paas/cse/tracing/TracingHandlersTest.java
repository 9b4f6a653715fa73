/*
 * Each test notes the time, calls trace/ok or trace/fail, and then polls the span or SLA file for
 * up to 15 seconds until enough records from after that time appear. The files hold one JSON
 * document per line and are shared by all tests. Spans are filtered by their first annotation's
 * timestamp and SLA items by start time. Spans are told apart by their append tag and their first
 * two annotation values.
 */
package com.huawei.paas.cse.tracing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.servicecomb.core.Invocation;
import org.apache.servicecomb.core.invocation.InvocationFactory;
import org.apache.servicecomb.core.provider.consumer.InvokerUtils;
import org.apache.servicecomb.core.provider.consumer.ReferenceConfig;
import org.apache.servicecomb.foundation.common.utils.BeanUtils;
import org.apache.servicecomb.foundation.common.utils.Log4jUtils;
import org.apache.servicecomb.provider.springmvc.reference.RestTemplateBuilder;
import org.apache.servicecomb.serviceregistry.RegistryUtils;
import org.junit.BeforeClass;
import org.junit.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.netflix.config.ConfigurationManager;

/**
 * Calls through the consumer and provider chains of a service that calls itself, read back from
 * the span and SLA files that the shipped log settings name.
 */
public class TracingHandlersTest {
  private static final File SPANS = new File("target/logs/span_talc.dat");

  private static final File SLAS = new File("target/logs/sla_metrics.dat");

  /**
   * The prefix the tests expect before the operation in span names and SLA service names.
   */
  private static final String NAME = "tracing-test:tracing-test-host-1:trace.";

  @BeforeClass
  public static void boot() throws Exception {
    System.setProperty("local.registry.file", "target/no-entries.yaml");
    // Log4j is set up before the ServiceComb boot, so the appenders that write these files exist
    // before any call.
    Log4jUtils.init();
    BeanUtils.init();
  }

  private static String call(String operation) {
    return RestTemplateBuilder.create().getForObject("cse://tracing-test/trace/" + operation, String.class);
  }

  private static void callFail() {
    try {
      call("fail");
      fail("the operation throws");
    } catch (RuntimeException expected) {
      // a failed call
    }
  }

  /** Records written at or after the given time, in file order, once there are count of them. */
  private static List<JsonNode> await(Callable<List<JsonNode>> records, int count) throws Exception {
    // Records may appear after the calls return, so the files are polled every 200 ms until this
    // deadline.
    long end = System.currentTimeMillis() + 15000;
    List<JsonNode> found = records.call();
    while (found.size() < count && System.currentTimeMillis() < end) {
      Thread.sleep(200);
      found = records.call();
    }
    return found;
  }

  private static List<JsonNode> read(File file) throws Exception {
    List<JsonNode> records = new ArrayList<>();
    if (file.exists()) {
      for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
        records.add(new ObjectMapper().readTree(line));
      }
    }
    return records;
  }

  private static List<JsonNode> spansSince(long millis, int count) throws Exception {
    return await(() -> {
      List<JsonNode> spans = new ArrayList<>();
      for (JsonNode span : read(SPANS)) {
        // Timestamps are in microseconds, so dividing by 1000 compares them with millis; e.g.
        // 5000123 becomes 5000 and is kept when millis is 5000 or less.
        if (span.get("annotations").get(0).get("timestamp").asLong() / 1000 >= millis) {
          spans.add(span);
        }
      }
      return spans;
    }, count);
  }

  private static Map<String, String> tags(JsonNode span) {
    Map<String, String> tags = new HashMap<>();
    span.get("binaryAnnotations").forEach(tag -> tags.put(tag.get("key").asText(), tag.get("value").asText()));
    return tags;
  }

  private static String events(JsonNode span) {
    // Gives "cs,cr" for a consumer span and "sr,ss" for a provider span.
    return span.get("annotations").get(0).get("value").asText() + "," + span.get("annotations").get(1).get("value")
        .asText();
  }

  @Test
  public void callWritesConsumerAndProviderSpansOfOneTrace() throws Exception {
    long since = System.currentTimeMillis();
    assertEquals("ok", call("ok"));
    callFail();
    List<JsonNode> spans = spansSince(since, 4);
    assertEquals(4, spans.size());

    Map<String, JsonNode> byKind = new HashMap<>();
    for (JsonNode span : spans) {
      // Keys such as "trace.ok cs,cr": the append tag names the operation, and the events name the
      // side.
      byKind.put(tags(span).get("append") + " " + events(span), span);
    }
    for (String operation : new String[] {"ok", "fail"}) {
      JsonNode consumer = byKind.get("trace." + operation + " cs,cr");
      JsonNode provider = byKind.get("trace." + operation + " sr,ss");
      assertEquals(NAME + operation, consumer.get("name").asText());
      assertEquals(consumer.get("traceId"), provider.get("traceId"));
      // Both sides of one call share the trace id and the span id; the provider span reports no
      // parent.
      assertEquals(consumer.get("id"), provider.get("id"));
      assertEquals(0, provider.get("parentId").asLong());
      String result = operation.equals("ok") ? "0" : "1";
      assertEquals(result, tags(consumer).get("result"));
      assertEquals(result, tags(provider).get("result"));
      assertEquals("1", tags(provider).get("type"));
    }
  }

  @Test
  public void ignoredCallWritesNoSpan() throws Exception {
    long since = System.currentTimeMillis();
    Invocation invocation = InvocationFactory.forConsumer(new ReferenceConfig(
        RegistryUtils.getServiceRegistry().getAppManager(), "tracing-test", "0.0.0+", ""), "trace.fail",
        new Object[0]);
    // The test expects this context entry to keep both sides from writing spans.
    invocation.addContext(Configuration.CONTEXT_IGNORE_TRACE, "true");
    try {
      // Sent through InvokerUtils so that the context entry rides with the invocation.
      InvokerUtils.syncInvoke(invocation);
      fail("the operation throws");
    } catch (RuntimeException expected) {
      // spans are written in call order, so the next call's spans come first if this one wrote none
    }
    call("ok");
    List<JsonNode> spans = spansSince(since, 2);
    assertEquals("trace.ok", tags(spans.get(0)).get("append"));
    assertEquals("trace.ok", tags(spans.get(1)).get("append"));
  }

  @Test
  public void halfSamplingRateTracesEverySecondCall() throws Exception {
    long since = System.currentTimeMillis();
    try {
      // Changed at run time through the dynamic configuration; at 0.5, two of the four calls are
      // traced.
      ConfigurationManager.getConfigInstance().setProperty("servicecomb.tracing.samplingRate", "0.5");
      for (int i = 0; i < 4; i++) {
        call("ok");
      }
    } finally {
      // Set back to 1 in finally, so later calls are all traced.
      ConfigurationManager.getConfigInstance().setProperty("servicecomb.tracing.samplingRate", "1");
    }
    // Traced at rate 1, this call's spans follow the ok spans and bound the count.
    callFail();
    // Two sampled calls times two sides give four ok spans, plus two for fail: six.
    List<JsonNode> spans = spansSince(since, 6);
    HashSet<String> traces = new HashSet<>();
    for (int i = 0; i < 4; i++) {
      assertEquals("trace.ok", tags(spans.get(i)).get("append"));
      traces.add(spans.get(i).get("traceId").asText());
    }
    assertEquals(2, traces.size());
    // Rate 0.5 having traced exactly two ok calls puts the first fail span at index 4.
    assertEquals("trace.fail", tags(spans.get(4)).get("append"));
  }

  @Test
  public void providerCallsWriteSlaRecordsGroupedByOperation() throws Exception {
    long since = System.currentTimeMillis();
    call("ok");
    callFail();
    List<JsonNode> records = await(() -> {
      List<JsonNode> items = new ArrayList<>();
      for (JsonNode group : read(SLAS)) {
        // Each line is a JSON array grouping items of one serviceName, as the assertion inside
        // checks.
        for (JsonNode slaData : group) {
          assertEquals(group.get(0).get("serviceName"), slaData.get("serviceName"));
          if (slaData.get("datas").get(0).get("startTime").asLong() >= since) {
            items.add(slaData);
          }
        }
      }
      return items;
    }, 2);
    Map<String, String> results = new HashMap<>();
    for (JsonNode record : records) {
      // Results are joined per service name, so a second record for one operation, e.g. "0" then
      // "0" giving "00", fails the comparison.
      results.merge(record.get("serviceName").asText(), record.get("datas").get(0).get("result").asText(),
          String::concat);
    }
    Map<String, String> expected = new HashMap<>();
    expected.put(NAME + "ok", "0");
    expected.put(NAME + "fail", "1");
    // Exactly one provider record per operation since the test began: "0" for ok and "1" for fail.
    assertEquals(expected, results);
  }
}
