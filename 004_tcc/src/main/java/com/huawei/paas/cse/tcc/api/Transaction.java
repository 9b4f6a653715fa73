/*
 * Represents one TCC transaction: its xid, status and type, one local participant, and the remote
 * participants enlisted during the call. commit and rollback run the local participant first and
 * then each remote one. They skip any participant whose terminator already holds a non-null
 * response, so a repeated pass does not redo finished work. asynNoticeEnd instead hands remote
 * confirms to a static pool of 20 threads shared by all transactions and returns without waiting
 * for them.
 */
package com.huawei.paas.cse.tcc.api;

import com.huawei.paas.cse.tcc.Participant;
import com.huawei.paas.cse.tcc.upload.StatsReportDataSubject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.transaction.xa.Xid;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Transaction implements Serializable {
  private static final long serialVersionUID = 7291423944314337931L;
  private static final Logger LOGGER = LoggerFactory.getLogger(Transaction.class);
  private static final int THREAD_NUMBER = 20;
  /**
   * There is one pool for the whole JVM, and the async confirms of every transaction queue on
   * these 20 threads.
   */
  private static ExecutorService executor = Executors.newFixedThreadPool(THREAD_NUMBER);

  private TransactionXid xid;

  private TransactionStatus status;

  private TransactionType transactionType;

  /**
   * The count is atomic, so concurrent increments are not lost.
   */
  private AtomicInteger retriedCount = new AtomicInteger(0);

  private int version = 0;

  private Participant participant;

  private List<Participant> remoteParticipants = new ArrayList<>();

  private String commitException;

  private String rollbackException;

  private String txName;

  /**
   * The default is CLIENT. TransactionManager switches it to SERVER for transactions it creates or
   * reloads from a propagated context.
   */
  private StatsReportDataSubject statsReportDataSubject = StatsReportDataSubject.CLIENT;

  public Transaction() {
  }

  /**
   * A branch keeps the incoming xid instead of generating a new one.
   */
  public Transaction(TransactionContext transactionContext) {
    xid = transactionContext.getXid();
    status = TransactionStatus.TRYING;
    transactionType = TransactionType.BRANCH;
  }

  public Transaction(TransactionType transactionType) {
    xid = new TransactionXid();
    status = TransactionStatus.TRYING;
    this.transactionType = transactionType;
  }

  public StatsReportDataSubject getStatsReportDataSubject() {
    return statsReportDataSubject;
  }

  public void setStatsReportDataSubject(StatsReportDataSubject statsReportDataSubject) {
    this.statsReportDataSubject = statsReportDataSubject;
  }

  public String getCommitException() {
    return commitException;
  }

  public void setCommitException(String commitException) {
    this.commitException = commitException;
  }

  public String getRollbackException() {
    return rollbackException;
  }

  public void setRollbackException(String rollbackException) {
    this.rollbackException = rollbackException;
  }

  public void enlistRemoteParticipant(Participant remoteParticipant) {
    remoteParticipants.add(remoteParticipant);
  }

  public Xid getXid() {
    return xid.createCopy();
  }

  public void setXid(TransactionXid xid) {
    this.xid = xid;
  }

  public TransactionStatus getStatus() {
    return status;
  }

  public void setStatus(TransactionStatus status) {
    this.status = status;
  }

  public Participant getParticipant() {
    return participant;
  }

  public void setParticipant(Participant participant) {
    this.participant = participant;
  }

  public List<Participant> getRemoteParticipants() {
    return remoteParticipants;
  }

  public void setRemoteParticipants(List<Participant> remoteParticipants) {
    this.remoteParticipants = remoteParticipants;
  }

  public TransactionType getTransactionType() {
    return transactionType;
  }

  public void setTransactionType(TransactionType transactionType) {
    this.transactionType = transactionType;
  }

  public void changeStatus(TransactionStatus status) {
    this.status = status;
  }

  public int getRetriedCount() {
    return retriedCount.get();
  }

  public void setRetriedCount(int retriedCount) {
    this.retriedCount.set(retriedCount);
  }

  public void addRetriedCount() {
    this.retriedCount.getAndIncrement();
  }

  public void resetRetriedCount(int retriedCount) {
    this.retriedCount.set(retriedCount);
  }

  public int getVersion() {
    return version;
  }

  public void setVersion(int version) {
    this.version = version;
  }

  public String getTxName() {
    return txName;
  }

  public void setTxName(String txName) {
    this.txName = txName;
  }

  public Object commit() throws Exception {
    LOGGER.debug("start to commit transaction {}", getXid());

    // With no local participant, nothing is confirmed, not even the remote participants, and null
    // is returned.
    if (this.participant == null) {
      return null;
    }

    // A non-null response marks a participant as already confirmed. A participant whose confirm
    // method returned null is run again on a later pass.
    if (null == this.participant.getTerminator().getResponse()) {
      this.participant.commit();
    }

    for (Participant participant : remoteParticipants) {
      if (participant.getTerminator().getResponse() == null) {
        participant.commit();
      }
    }

    // The caller receives only the local participant's result; remote responses stay on their own
    // terminators.
    return this.participant.getTerminator().getResponse();
  }

  public Object rollback() throws Exception {
    LOGGER.debug("start to rollback transaction {}", getXid());

    // The same rule as commit applies: remote participants are cancelled only when a local
    // participant exists.
    if (this.participant == null) {
      return null;
    }

    if (null == this.participant.getTerminator().getResponse()) {
      this.participant.rollback();
    }

    for (Participant participant : remoteParticipants) {
      if (participant.getTerminator().getResponse() == null) {
        participant.rollback();
      }
    }

    return this.participant.getTerminator().getResponse();
  }

  public Object asynNoticeEnd() throws Exception {
    LOGGER.debug("start to commit transaction {}", getXid());
    // The local participant is not confirmed here. Only the remote participants are, each as a
    // separate pool task.
    if (remoteParticipants == null) {
      return null;
    }
    for (Participant participant : remoteParticipants) {
      if (participant.getTerminator().getResponse() == null) {
        // An exception from one participant is caught inside its own task, so the tasks for the
        // other participants still run.
        executor.execute(() -> {
          try {
            participant.commit();
          } catch (Exception e) {
            LOGGER.error("Transaction Commit AsyncNotice fail!", e);
          }
        });
      }
    }

    // This returns at once, possibly before the submitted confirms have run.
    return this.participant.getTerminator().getResponse();
  }
}
