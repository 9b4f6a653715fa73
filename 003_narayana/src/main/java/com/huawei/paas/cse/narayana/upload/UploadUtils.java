/*
 * Keeps one static TxInfoCollection of commit and rollback counters and, when polled, refreshes it
 * with the status of each transaction the coordinator lists. getTxInfoCollection compares the
 * counters with the values seen at the last poll and returns null if neither moved. Otherwise it
 * clears the per-transaction entries, refetches them through getTxInfos and addTxInfo, and records
 * the new counter values. All state is static and shared by every thread, and txName holds
 * whichever method name was set last.
 */
package com.huawei.paas.cse.narayana.upload;

import static com.huawei.paas.cse.narayana.constants.Constants.TX_STATUS_PREFIX;
import static com.huawei.paas.cse.narayana.constants.Constants.TX_TIME_OUT;
import static com.huawei.paas.cse.narayana.constants.Constants.TX_TYPE_2PC;

import com.huawei.paas.cse.narayana.utils.RestTxSupport;
import com.huawei.paas.cse.narayana.utils.TxUtils;
import com.huawei.paas.upload.TxInfo;
import com.huawei.paas.upload.TxInfoCollection;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;

import org.apache.servicecomb.foundation.common.net.NetUtils;
import org.jboss.jbossts.star.util.TxMediaType;
import org.jboss.jbossts.star.util.media.txstatusext.CoordinatorElement;
import org.jboss.jbossts.star.util.media.txstatusext.TwoPhaseAwareParticipantElement;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class UploadUtils {
  private static TxInfoCollection txInfoCollection = new TxInfoCollection(TX_TYPE_2PC);

  private static final Logger LOG = LoggerFactory.getLogger(UploadUtils.class);

  private static String txName;

  private static String txnmgrurl;

  /**
   * Counter values at the last non-null poll, used to skip polls with no new activity.
   */
  private static long lastCommit;

  private static long lastRollback;

  public static void setTxName(String name) {
    txName = name;
  }

  public static TxInfoCollection getTxInfoCollection() {
    // Example: lastCommit 3 and lastRollback 1 with counters still at 3 and 1 gives null; a fourth
    // commit makes the next poll rebuild the entries.
    if (txInfoCollection.getRollbacked().get() == lastRollback &&
        txInfoCollection.getCommitted().get() == lastCommit) {
      return null;
    }

    // The upload head is set once, from the host address and the first non-null txName, and kept
    // afterwards.
    if (txInfoCollection.getUploadHead() == null && txName != null) {
      txInfoCollection.setUploadHead(NetUtils.getHostAddress() + ":" + txName);
    }

    // Cleared first so transactions the coordinator no longer lists drop out.
    txInfoCollection.getTxInfos().clear();
    getTxInfos();
    lastCommit = txInfoCollection.getCommitted().get();
    lastRollback = txInfoCollection.getRollbacked().get();
    return txInfoCollection;
  }

  public static void getTxInfos() {
    if (txnmgrurl == null) {
      txnmgrurl = TxUtils.getCoordinatorURI();
    }

    RestTxSupport txSupport = new RestTxSupport(txnmgrurl);

    try {
      JAXBContext jaxbContext =
          JAXBContext.newInstance(CoordinatorElement.class.getPackage().getName());
      Unmarshaller unmarshaller = jaxbContext.createUnmarshaller();
      // Parse the coordinator's responses without DTDs or external entities.
      XMLInputFactory inputFactory = XMLInputFactory.newFactory();
      inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
      inputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);

      for (String tx : txSupport.getTransactions()) {
        // Requests the transaction's extended status media type; the response body, read through
        // getBody, is parsed below.
        txSupport.httpRequest(new int[] {200, 415}, tx, "GET", TxMediaType.TX_STATUS_EXT_MEDIA_TYPE, null,
            new HashMap<String, String>());
        Object parsed = unmarshaller.unmarshal(
            inputFactory.createXMLStreamReader(new StringReader(txSupport.getBody())));
        CoordinatorElement coordinator = (CoordinatorElement) ((JAXBElement<?>) parsed).getValue();
        Map<String, String> status = new HashMap<>();
        for (TwoPhaseAwareParticipantElement element : coordinator.getTwoPhaseAware()) {
          // Keys are the last path segment of each participant URI; values drop the Transaction
          // prefix from the status name, e.g. TransactionActive becomes Active.
          status.put(
              element.getResourceURI().substring(element.getResourceURI().lastIndexOf("/") + 1),
              element.getStatus().name().substring(TX_STATUS_PREFIX.length()));
        }
        // The transaction id is the last segment of its coordinator URI, e.g. a URI ending in
        // /tx/42 gives 42.
        addTxInfo(tx.substring(tx.lastIndexOf("/") + 1),
            status,
            coordinator.getStatus().name().substring(TX_STATUS_PREFIX.length()),
            TX_TIME_OUT);
      }
    } catch (JAXBException | XMLStreamException e) {
      // A parse failure is logged and ends the loop, leaving the entries added so far in the
      // collection.
      LOG.error(e.getMessage());
    }
  }

  public static void addTxInfo(String id, Map<String, String> subStatus, String status, long timeout) {
    TxInfo txInfo = new TxInfo(txName);
    txInfo.setTxId(id);
    txInfo.setTxTimeout(timeout);
    txInfo.setTxStatus(status);
    txInfo.setSubTxStatus(subStatus);
    txInfo.setSubTxCount(subStatus.size());
    // The collection-wide subtransaction count and timeout are overwritten on each call, so they
    // reflect the last transaction added.
    txInfoCollection.setSubTxCount(subStatus.size());
    txInfoCollection.setTxTimeout(timeout);
    txInfoCollection.getTxInfos().put(id, txInfo);
  }

  /**
   * Atomic increments let concurrent transactions count without locking.
   */
  public static void increaseCommitted() {
    txInfoCollection.getCommitted().incrementAndGet();
  }

  public static void increaseRollbacked() {
    txInfoCollection.getRollbacked().incrementAndGet();
  }
}
