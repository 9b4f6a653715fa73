/*
 * Drives TxService's @Transactional methods against the coordinator from NarayanaTestEnv and
 * checks how each propagation maps onto REST-AT transactions. It looks at the id in
 * TransactionContext, the coordinator's committed and rolledback counters, and the counts and open
 * transactions that TransactionMonitorDataProvider reports. The coordinator is shared by every
 * test in the JVM, so counters are compared before and after rather than as absolute values. A
 * test that sets an id directly resets it to "" so later calls see no transaction.
 */
package com.huawei.paas.cse.narayana;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;

import org.apache.commons.lang.NotImplementedException;
import org.apache.servicecomb.foundation.common.net.NetUtils;
import org.apache.servicecomb.foundation.common.utils.BeanUtils;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.transaction.NoTransactionException;
import org.springframework.transaction.TransactionUsageException;

import com.huawei.paas.cse.narayana.api.TransactionContext;
import com.huawei.paas.cse.narayana.upload.TransactionMonitorDataProvider;
import com.huawei.paas.monitor.MonitorConstant;
import com.huawei.paas.upload.TxInfo;
import com.huawei.paas.upload.TxInfoCollection;

public class TransactionalInterceptorTest {
  private static TxService service;

  private static TransactionMonitorDataProvider monitor;

  @BeforeClass
  public static void boot() throws Exception {
    NarayanaTestEnv.boot();
    service = BeanUtils.getContext().getBean(TxService.class);
    monitor = BeanUtils.getContext().getBean(TransactionMonitorDataProvider.class);
  }

  @Test
  public void requiredRunsInANewTransactionCommittedOrRolledBack() throws Exception {
    // A first transaction gives the monitor news, so getData() below returns a collection rather
    // than null. The last test shows getData() returns null when nothing changed since the last
    // poll.
    service.required(() -> null);
    // The same collection is read again after later transactions, and its counters must have
    // moved, so the counts it holds keep updating.
    TxInfoCollection collection = (TxInfoCollection) monitor.getData();
    assertNotNull(collection);
    long committed = NarayanaTestEnv.statistic("committed");
    long counted = collection.getCommitted().get();

    // The id is the transaction's coordinator URL, e.g.
    // "<coordinator>/tx/transaction-manager/<id>". Committing it raises the coordinator's counter
    // and the collection's counter by one each.
    String id = service.required(() -> TransactionContext.get().getTransactionId());
    assertTrue(id, id.startsWith(NarayanaTestEnv.coordinator + "/tx/transaction-manager/"));
    assertEquals(committed + 1, NarayanaTestEnv.statistic("committed"));
    assertEquals(counted + 1, collection.getCommitted().get());
    // After the method returns the context is back to "", the value that means no transaction.
    assertEquals("", TransactionContext.get().getTransactionId());

    long rolledBack = NarayanaTestEnv.statistic("rolledback");
    long countedRollbacks = collection.getRollbacked().get();
    try {
      // An exception from the work rolls the transaction back and reaches the caller as the same
      // exception.
      service.required(() -> {
        throw new IllegalStateException("work failed");
      });
      fail("the work throws");
    } catch (IllegalStateException e) {
      assertEquals("work failed", e.getMessage());
    }
    assertEquals(rolledBack + 1, NarayanaTestEnv.statistic("rolledback"));
    assertEquals(countedRollbacks + 1, collection.getRollbacked().get());
    assertEquals("", TransactionContext.get().getTransactionId());
  }

  /** Inner calls join the outer transaction, which keeps its id and rolls all of it back. */
  @Test
  public void innerCallsRunInTheOuterTransaction() throws Exception {
    // The whole outer call, inner mandatory and required calls included, must end as exactly one
    // rollback and no commit.
    long committed = NarayanaTestEnv.statistic("committed");
    long rolledBack = NarayanaTestEnv.statistic("rolledback");
    // Five ids are collected: two from the outer work and three from inner calls. A set of size
    // one proves they all ran in one transaction.
    Set<String> ids = new HashSet<>();
    Callable<String> id = () -> TransactionContext.get().getTransactionId();
    try {
      service.required(() -> {
        ids.add(id.call());
        ids.add(service.mandatory(id));
        ids.add(service.required(id));
        ids.add(service.required(id));
        ids.add(id.call());
        throw new IllegalStateException("roll back");
      });
      fail("the work throws");
    } catch (IllegalStateException expected) {
      assertEquals(ids.toString(), 1, ids.size());
    }
    assertEquals(committed, NarayanaTestEnv.statistic("committed"));
    assertEquals(rolledBack + 1, NarayanaTestEnv.statistic("rolledback"));
  }

  @Test
  public void propagationRules() throws Exception {
    // Sum of ended transactions; if it is unchanged after the two calls below, neither REQUIRED
    // nor SUPPORTS started a transaction of its own.
    long started = NarayanaTestEnv.statistic("committed") + NarayanaTestEnv.statistic("rolledback");
    // An id set directly in the context is treated as an existing transaction by the interceptor.
    TransactionContext.get().setTransactionId("outer-transaction");
    assertEquals("outer-transaction", service.required(() -> TransactionContext.get().getTransactionId()));
    assertEquals("outer-transaction", service.supports(() -> TransactionContext.get().getTransactionId()));
    assertEquals(started, NarayanaTestEnv.statistic("committed") + NarayanaTestEnv.statistic("rolledback"));
    try {
      // NEVER with an id present throws TransactionUsageException, and the catch clears the id so
      // MANDATORY below runs with none.
      service.never(() -> null);
      fail("NEVER inside a transaction");
    } catch (TransactionUsageException expected) {
      TransactionContext.get().setTransactionId("");
    }

    try {
      // With "" in the context, MANDATORY throws NoTransactionException.
      service.mandatory(() -> null);
      fail("MANDATORY without a transaction");
    } catch (NoTransactionException expected) {
      // no transaction on the thread
    }
    // The three method bodies are empty, so NotImplementedException can only come from the
    // interception; method references make each call a Runnable.
    for (Runnable call : new Runnable[] {service::requiresNew, service::notSupported, service::nested}) {
      try {
        call.run();
        fail("not implemented");
      } catch (NotImplementedException expected) {
        // REQUIRES_NEW, NOT_SUPPORTED and NESTED
      }
    }
  }

  /** Polls getData() as the monitoring uploader would. */
  @Test
  public void getDataListsTheOpenTransactions() throws Exception {
    // The URL under which this data is uploaded for monitoring.
    assertEquals(MonitorConstant.TRANSACTION_URI, monitor.getURL());
    // a commit since the last poll, so that the poll inside has news
    service.required(() -> null);
    // Calls the provider and polls inside one open transaction. It returns the text after the last
    // '/' of the id because getTxInfos() is keyed by that short id.
    Object[] polled = service.required(() -> {
      String id = TransactionContext.get().getTransactionId();
      TxService.callProvider();
      return new Object[] {id.substring(id.lastIndexOf('/') + 1), monitor.getData()};
    });
    TxInfoCollection collection = (TxInfoCollection) polled[1];
    assertEquals("2PC", collection.getType());
    // The upload head is the host address, a colon, then the class and method that opened the
    // transaction.
    assertEquals(NetUtils.getHostAddress() + ":" + TxService.class.getName() + ".required",
        collection.getUploadHead());
    TxInfo open = collection.getTxInfos().get(polled[0]);
    assertEquals("Active", open.getTxStatus());
    // The provider call made one sub-transaction, still Active because the outer transaction has
    // not ended.
    assertEquals(1, open.getSubTxCount());
    assertEquals("[Active]", open.getSubTxStatus().values().toString());

    // the polling transaction's own commit is news; then nothing is
    assertNotNull(monitor.getData());
    assertNull(monitor.getData());
  }
}
