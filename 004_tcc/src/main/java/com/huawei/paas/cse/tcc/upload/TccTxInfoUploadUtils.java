/*
 * Keeps one process-wide TCC statistics collection and fills it from transaction events.
 * refreshTccTxInfo adjusts the prepared, committed and rolled-back counters for client-side
 * transactions and replaces the stored detail with a single record for the given transaction.
 * getTccTxInfoCollection hands the collection out only when the committed or rolled-back count has
 * changed since its previous non-null return. The last-seen marks and the name are plain static
 * fields with no synchronization.
 */
package com.huawei.paas.cse.tcc.upload;

import com.huawei.paas.cse.tcc.Participant;
import com.huawei.paas.cse.tcc.api.Transaction;
import com.huawei.paas.cse.tcc.api.TransactionStatus;
import com.huawei.paas.upload.TxInfo;
import com.huawei.paas.upload.TxInfoCollection;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import org.apache.servicecomb.foundation.common.net.NetUtils;

public class TccTxInfoUploadUtils {

  /**
   * Timeout value copied into every record and onto the collection.
   */
  private static final long TIME_OUT = 30000L;

  private static TxInfoCollection tccTxInfoCollection = new TxInfoCollection("TCC");

  /**
   * Committed and rolled-back counts recorded at the last non-null return of
   * getTccTxInfoCollection.
   */
  private static long lastCommit = 0;

  private static long lastRollback = 0;

  private static String txName;

  public static void setTxName(String name) {
    txName = name;
  }

  /**
   * Returns null when neither count moved: for example, committed 5 and rolled back 2 on both
   * calls. A change in prepared alone gives null. The upload head is set once, as host address
   * plus ':' plus the name, and only after setTxName has supplied a name.
   */
  public static TxInfoCollection getTccTxInfoCollection() {
    if (tccTxInfoCollection.getRollbacked().get() == lastRollback &&
        tccTxInfoCollection.getCommitted().get() == lastCommit) {
      return null;
    }
    if (tccTxInfoCollection.getUploadHead() == null && txName != null) {
      tccTxInfoCollection.setUploadHead(NetUtils.getHostAddress() + ":" + txName);
    }
    lastCommit = tccTxInfoCollection.getCommitted().get();
    lastRollback = tccTxInfoCollection.getRollbacked().get();
    return tccTxInfoCollection;
  }

  public static void refreshTccTxInfo(Transaction transaction) {

    // Only CLIENT transactions touch the counters. TRYING adds one prepared, while CONFIRMING or
    // CANCELLING moves one from prepared to committed or rolled back; for example, prepared 3
    // followed by a confirm gives prepared 2 and committed up by one.
    if (transaction.getStatsReportDataSubject()
        .getSrName()
        .equals(StatsReportDataSubject.CLIENT.getSrName())) {
      if (transaction.getStatus() == TransactionStatus.TRYING) {
        increasePrepared();
      } else if (transaction.getStatus() == TransactionStatus.CONFIRMING) {
        increaseCommitted();
        decreasePrepared();

      } else if (transaction.getStatus() == TransactionStatus.CANCELLING) {
        increaseRollbacked();
        decreasePrepared();
      }
    }

    TxInfo txInfo = new TxInfo(txName);
    Map<String, String> txSubMap = new HashMap<>();
    txInfo.setTxId(new String(transaction.getXid()
        .getGlobalTransactionId(), Charset.defaultCharset()));
    txInfo.setTxTimeout(TIME_OUT);
    txInfo.setTxStatus(transaction.getStatus()
        .toString());
    // The sub-status map is keyed by branch qualifier, holding this transaction's own branch plus
    // each remote participant.
    txSubMap.put(new String(transaction.getXid()
            .getBranchQualifier(), Charset.defaultCharset()),
        transaction.getStatus()
            .toString());
    for (Participant remoteParticipant : transaction.getRemoteParticipants()) {
      txSubMap.put(new String(remoteParticipant.getXid()
              .getBranchQualifier(), Charset.defaultCharset()),
          remoteParticipant.getTxstatus()
              .toString());
    }
    txInfo.setSubTxStatus(txSubMap);
    // The count is the number of remote participants plus one whether or not qualifiers collide in
    // the map, so two participants give 3.
    txInfo.setSubTxCount(transaction.getRemoteParticipants()
        .size() + 1);

    tccTxInfoCollection.setSubTxCount(txInfo.getSubTxCount());
    tccTxInfoCollection.setTxTimeout(txInfo.getTxTimeout());
    // Clearing first leaves only this transaction's record, stored under its global id.
    tccTxInfoCollection.getTxInfos()
        .clear();
    tccTxInfoCollection.getTxInfos()
        .put(txInfo.getTxId(), txInfo);
    tccTxInfoCollection.getTxInfos()
        .remove(transaction.getXid()
            .toString());
  }

  /**
   * Each of these helpers changes one shared counter by exactly one, with no bound check.
   */
  public static void increasePrepared() {
    tccTxInfoCollection.getPrepared()
        .incrementAndGet();
  }

  public static void increaseCommitted() {
    tccTxInfoCollection.getCommitted()
        .incrementAndGet();
  }

  public static void increaseRollbacked() {
    tccTxInfoCollection.getRollbacked()
        .incrementAndGet();
  }

  public static void decreasePrepared() {
    tccTxInfoCollection.getPrepared()
        .decrementAndGet();
  }

  public static void decreaseCommitted() {
    tccTxInfoCollection.getCommitted()
        .decrementAndGet();
  }

  public static void decreaseRollbacked() {
    tccTxInfoCollection.getRollbacked()
        .decrementAndGet();
  }

  /**
   * Removes the record stored under the string form of the transaction's xid.
   */
  public static void removeTxInfo(Transaction transaction) {
    tccTxInfoCollection.getTxInfos()
        .remove(transaction.getXid()
            .toString());
  }
}
