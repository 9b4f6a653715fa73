package com.huawei.paas.cse.handler.stats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.apache.servicecomb.core.handler.ConsumerHandlerManager;
import org.apache.servicecomb.core.handler.ProducerHandlerManager;
import org.apache.servicecomb.foundation.common.utils.BeanUtils;
import org.apache.servicecomb.provider.rest.common.RestSchema;
import org.apache.servicecomb.provider.springmvc.reference.RestTemplateBuilder;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

public class PerfStatsHandlerTest {
  /**
   * The provider the test reaches: GET /echo?text=hi answers "echo hi".
   */
  @RestSchema(schemaId = "echo")
  @RequestMapping(path = "/")
  public static class EchoSchema {
    @GetMapping(path = "/echo")
    public String echo(@RequestParam(name = "text") String text) {
      return "echo " + text;
    }
  }

  @BeforeClass
  public static void boot() {
    // Set before BeanUtils.init, which boots the stack and registers this process.
    System.setProperty("local.registry.file", "target/no-entries.yaml");
    BeanUtils.init();
  }

  @Test
  public void callPassesThroughPerfStatsInBothChains() {
    // The call goes through both chains first, so the chain checks below look at chains that have
    // just been used.
    assertEquals("echo hi", RestTemplateBuilder.create().getForObject("cse://stats-test/echo?text=hi", String.class));
    assertTrue(ConsumerHandlerManager.INSTANCE.getOrCreate("stats-test").get(0) instanceof PerfStatsHandler);
    assertTrue(ProducerHandlerManager.INSTANCE.getOrCreate("stats-test").get(0) instanceof PerfStatsHandler);
  }
}
