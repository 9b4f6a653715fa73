package com.huawei.paas.cse.narayana;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.servicecomb.core.Invocation;
import org.apache.servicecomb.core.invocation.InvocationFactory;
import org.apache.servicecomb.core.provider.consumer.ReferenceConfig;
import org.apache.servicecomb.foundation.common.utils.BeanUtils;
import org.apache.servicecomb.provider.springmvc.reference.RestTemplateBuilder;
import org.apache.servicecomb.serviceregistry.RegistryUtils;
import org.apache.servicecomb.swagger.invocation.Response;
import org.apache.servicecomb.swagger.invocation.exception.InvocationException;
import org.jboss.jbossts.star.util.TxSupport;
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
    // Returns the id, the provider's reply "<carried>|<held>", and the coordinator's view of the
    // transaction fetched from the id URL.
    String[] seen = service.required(() -> {
      String id = TransactionContext.get().getTransactionId();
      return new String[] {id, TxService.callProvider(), NarayanaTestEnv.get(id)};
    });
    // The provider must see the same id twice: once in the invocation context and once on its own
    // thread.
    assertEquals(seen[0] + "|" + seen[0], seen[1]);
    assertEquals("http://127.0.0.1:9093", ParticipantsManagerFactory.getInstance().getBaseUrl());
    // The coordinator lists a participant under the base URL asserted above, so the bridge did
    // enlist.
    assertTrue(seen[2], seen[2].contains("<resourceURI>http://127.0.0.1:9093/rest-at-participant/"));
  }

  /** The coordinator prepares and commits, or rolls back, the provider's work at the participant resource. */
  @Test
  public void providerWorkEndsWithTheConsumersTransaction() throws Exception {
    // CALLS is static and shared, so it is cleared to compare only this transaction's calls.
    RecordingXAResource.CALLS.clear();
    String id = service.required(() -> {
      TxService.callProvider();
      return TransactionContext.get().getTransactionId();
    });
    // By the time required returns, prepare then commit have reached the provider's resource, in
    // that order, and the coordinator no longer lists the id.
    assertEquals(Arrays.asList("prepare", "commit"), RecordingXAResource.CALLS);
    assertFalse(new TxSupport(NarayanaTestEnv.coordinator + "/tx/transaction-manager").getTransactions()
        .contains(id));

    RecordingXAResource.CALLS.clear();
    try {
      service.required(() -> {
        TxService.callProvider();
        throw new IllegalStateException("roll back");
      });
      fail("the work throws");
    } catch (IllegalStateException expected) {
      // On rollback no prepare happens; only rollback reaches the resource.
      assertEquals(Arrays.asList("rollback"), RecordingXAResource.CALLS);
    }
  }

  /** The provider runs on one thread (microservice.yaml), so the plain call lands where the bridged one ran. */
  @Test
  public void plainCallAfterATransactionalOneStartsItsOwn() throws Exception {
    String outer = service.required(() -> {
      TxService.callProvider();
      return TransactionContext.get().getTransactionId();
    });
    // If the bridged transaction were still bound to the provider's thread, this id would equal
    // outer.
    String own = RestTemplateBuilder.create().getForObject("cse://narayana-test/tx/required", String.class);
    assertTrue(own, own.startsWith(NarayanaTestEnv.coordinator + "/tx/transaction-manager/"));
    assertNotEquals(outer, own);
  }

  @Test
  public void callOutsideATransactionCarriesNone() {
    // Without a transaction, the carried id prints as "null" before the "|".
    assertTrue(TxService.callProvider().startsWith("null|"));
  }

  @Test
  public void serverHandlerInAConsumerChainFailsTheCall() throws Exception {
    // An invocation built for the consumer side, handed to the server handler.
    Invocation consumerCall = InvocationFactory.forConsumer(new ReferenceConfig(
        RegistryUtils.getServiceRegistry().getAppManager(), "narayana-test", "0.0.0+", ""), "tx.inside",
        new Object[0]);
    AtomicReference<Response> response = new AtomicReference<>();
    // The handler reports the failure through the response callback instead of throwing, so the
    // result is captured for inspection.
    new TwoPCTransactionServerHandler().handle(consumerCall, response::set);
    assertEquals("Invocation type error: Producer is expected!",
        ((InvocationException) response.get().getResult()).getCause().getMessage());
  }
}
