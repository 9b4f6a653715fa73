package com.huawei.paas.cse.narayana;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.apache.servicecomb.foundation.common.net.NetUtils;
import org.apache.servicecomb.foundation.common.utils.BeanUtils;
import org.junit.BeforeClass;
import org.junit.Test;

import com.huawei.paas.cse.narayana.api.TransactionContext;
import com.huawei.paas.cse.narayana.upload.TransactionMonitorDataProvider;
import com.huawei.paas.monitor.MonitorConstant;
import com.huawei.paas.upload.TxInfo;
import com.huawei.paas.upload.TxInfoCollection;

/**
 * Polls getData() as the monitoring uploader would.
 */
public class TransactionMonitorDataProviderTest {
  private static TxService service;

  private static TransactionMonitorDataProvider monitor;

  @BeforeClass
  public static void boot() throws Exception {
    NarayanaTestEnv.boot();
    service = BeanUtils.getContext().getBean(TxService.class);
    monitor = BeanUtils.getContext().getBean(TransactionMonitorDataProvider.class);
  }

  @Test
  public void getDataListsTheOpenTransactionsAfterCommitsAndRollbacks() throws Exception {
    assertEquals(MonitorConstant.TRANSACTION_URI, monitor.getURL());
    service.required(() -> null);
    try {
      service.required(() -> {
        throw new IllegalStateException("roll back");
      });
    } catch (IllegalStateException expected) {
      // rolled back
    }

    Object[] polled = service.required(() -> {
      String id = TransactionContext.get().getTransactionId();
      TxService.callProvider();
      TxInfoCollection data = (TxInfoCollection) monitor.getData();
      return new Object[] {id.substring(id.lastIndexOf('/') + 1), data, data.getCommitted().get()};
    });
    TxInfoCollection collection = (TxInfoCollection) polled[1];
    assertEquals("2PC", collection.getType());
    assertEquals(NetUtils.getHostAddress() + ":" + TxService.class.getName() + ".required",
        collection.getUploadHead());
    TxInfo open = collection.getTxInfos().get(polled[0]);
    assertEquals("Active", open.getTxStatus());
    assertEquals(1, open.getSubTxCount());
    assertEquals("[Active]", open.getSubTxStatus().values().toString());

    long committed = (Long) polled[2];
    // the polling transaction's own commit is news; then nothing is
    assertNotNull(monitor.getData());
    assertEquals(committed + 1, collection.getCommitted().get());
    assertNull(monitor.getData());
  }
}
