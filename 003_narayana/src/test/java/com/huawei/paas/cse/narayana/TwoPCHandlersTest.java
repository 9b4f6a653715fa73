package com.huawei.paas.cse.narayana;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.atomic.AtomicReference;

import org.apache.servicecomb.core.Invocation;
import org.apache.servicecomb.core.invocation.InvocationFactory;
import org.apache.servicecomb.core.provider.consumer.ReferenceConfig;
import org.apache.servicecomb.foundation.common.utils.BeanUtils;
import org.apache.servicecomb.serviceregistry.RegistryUtils;
import org.apache.servicecomb.swagger.invocation.Response;
import org.apache.servicecomb.swagger.invocation.exception.InvocationException;
import org.jboss.narayana.rest.integration.api.ParticipantsManagerFactory;
import org.junit.BeforeClass;
import org.junit.Test;

import com.huawei.paas.cse.narayana.api.TransactionContext;
import com.huawei.paas.cse.narayana.handler.TwoPCTransactionServerHandler;

public class TwoPCHandlersTest {
  private static TxService service;

  @BeforeClass
  public static void boot() throws Exception {
    NarayanaTestEnv.boot();
    service = BeanUtils.getContext().getBean(TxService.class);
  }

  @Test
  public void callInsideATransactionCarriesItsIdAndJoinsThroughABridge() throws Exception {
    String[] seen = service.required(() -> {
      String id = TransactionContext.get().getTransactionId();
      return new String[] {id, TxService.callProvider(), NarayanaTestEnv.get(id)};
    });
    assertEquals(seen[0] + "|" + seen[0], seen[1]);
    assertEquals("http://127.0.0.1:9093", ParticipantsManagerFactory.getInstance().getBaseUrl());
    assertTrue(seen[2], seen[2].contains("<resourceURI>http://127.0.0.1:9093/rest-at-participant/"));
  }

  @Test
  public void callOutsideATransactionCarriesNone() {
    assertTrue(TxService.callProvider().startsWith("null|"));
  }

  @Test
  public void serverHandlerInAConsumerChainFailsTheCall() throws Exception {
    Invocation consumerCall = InvocationFactory.forConsumer(new ReferenceConfig(
        RegistryUtils.getServiceRegistry().getAppManager(), "narayana-test", "0.0.0+", ""), "tx.inside",
        new Object[0]);
    AtomicReference<Response> response = new AtomicReference<>();
    new TwoPCTransactionServerHandler().handle(consumerCall, response::set);
    assertEquals("Invocation type error: Producer is expected!",
        ((InvocationException) response.get().getResult()).getCause().getMessage());
  }
}
