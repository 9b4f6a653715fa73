/*
 * Drives a transaction through its lifecycle on the current thread. begin creates a root
 * transaction, while the two propagation methods create or reload a branch from an incoming
 * context. Each stores the transaction and binds it to a thread-local. prepared, commit and
 * rollback act on that bound transaction and throw NoExistedTransactionException when none is
 * bound, so they must follow a begin on the same thread. commit and rollback persist the new
 * status, run the participants, delete the record on success, and clear the binding whether they
 * succeed or fail.
 */
package com.huawei.paas.cse.tcc;

import com.huawei.paas.cse.tcc.api.NoExistedTransactionException;
import com.huawei.paas.cse.tcc.api.Transaction;
import com.huawei.paas.cse.tcc.api.TransactionContext;
import com.huawei.paas.cse.tcc.api.TransactionRepository;
import com.huawei.paas.cse.tcc.api.TransactionStatus;
import com.huawei.paas.cse.tcc.api.TransactionType;
import com.huawei.paas.cse.tcc.upload.StatsReportDataSubject;
import com.huawei.paas.cse.tcc.upload.TccTxInfoUploadUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class TransactionManager {

  private static final Logger LOGGER = LoggerFactory.getLogger(TransactionManager.class);

  /**
   * getInstance builds a new manager on each call, with its own thread-local and repository. A
   * transaction bound through one manager is therefore not seen through another.
   */
  public static final TransactionManager INSTANCE = getInstance();

  private final ThreadLocal<Transaction> transactionThreadLocal = new ThreadLocal<>();

  private TransactionRepository transactionRepository;

  private TransactionManager() {
    try {
      // The repository class name comes from configuration. If loading or creating the class
      // fails, the error is logged and transactionRepository stays null.
      Class<?> cls = Class.forName(TccTransactionConfiguration.getTransactionRepository());
      this.transactionRepository = (TransactionRepository) cls.newInstance();
    } catch (Exception e) {
      LOGGER.error("Create instance for transaction repository {} failed",
        TccTransactionConfiguration.getTransactionRepository(), e);
    }
  }

  public static TransactionManager getInstance() {
    return new TransactionManager();
  }

  public Transaction getCurrentTransaction() {
    return transactionThreadLocal.get();
  }

  public void setTransaction(Transaction transaction) {
    this.transactionThreadLocal.set(transaction);
  }

  public TransactionRepository getTransactionRepository() {
    return transactionRepository;
  }

  public Transaction begin() {
    Transaction transaction = new Transaction(TransactionType.ROOT);
    transactionRepository.create(transaction);
    transactionThreadLocal.set(transaction);
    return transaction;
  }

  public Transaction propagationNewBegin(TransactionContext transactionContext) {
    if (transactionContext == null) {
      return null;
    }

    // A branch reuses the caller's xid, so the caller's record and the callee's record share one
    // global id. The branch's status starts at TRYING.
    Transaction transaction = new Transaction(transactionContext);
    transaction.setStatsReportDataSubject(StatsReportDataSubject.SERVER);

    transactionRepository.create(transaction);
    transactionThreadLocal.set(transaction);
    return transaction;
  }

  public Transaction propagationExistBegin(TransactionContext transactionContext) throws NoExistedTransactionException {
    if (transactionContext == null) {
      return null;
    }

    // The incoming status overwrites the stored one, so a caller that is confirming or cancelling
    // moves this branch into the same phase.
    Transaction transaction = transactionRepository.findByXid(transactionContext.getXid());
    if (transaction != null) {
      transaction.setStatsReportDataSubject(StatsReportDataSubject.SERVER);
      transaction.changeStatus(transactionContext.getStatus());
      transactionThreadLocal.set(transaction);
    } else {
      throw new NoExistedTransactionException();
    }

    return transaction;
  }

  public Object prepared() throws NoExistedTransactionException {
    Transaction transaction = getCurrentTransaction();

    if (transaction == null) {
      throw new NoExistedTransactionException();
    }
    // Only the in-memory status changes here; the repository is not updated.
    transaction.changeStatus(TransactionStatus.TRYING);
    TccTxInfoUploadUtils.refreshTccTxInfo(transaction);
    return transaction;
  }

  public Object commit() throws NoExistedTransactionException {

    Transaction transaction = getCurrentTransaction();

    if (transaction == null) {
      throw new NoExistedTransactionException();
    }

    // CONFIRMING is persisted before any participant runs. A record that is never deleted
    // therefore still shows the phase it reached.
    transaction.changeStatus(TransactionStatus.CONFIRMING);

    Object response = null;

    try {
      transactionRepository.update(transaction);

      String confirmName = transaction.getParticipant() == null ? null
          : transaction.getParticipant().getTerminator().getConfirmContext().getMethodName();

      // With no local confirm method, only remote participants are confirmed, asynchronously. The
      // record is deleted without waiting for them, so their failures are only logged. A
      // transaction whose operation set no participant goes to commit(), which confirms nothing.
      if (transaction.getParticipant() != null && (confirmName == null || confirmName.isEmpty())) {
        response = transaction.asynNoticeEnd();
      } else {
        response = transaction.commit();
      }

      // The record is removed only after the confirm calls return. On any throwable, the catch
      // block stores the record again, registers it as an error transaction and rethrows it
      // wrapped in a RuntimeException.
      transactionRepository.delete(transaction);
      TccTxInfoUploadUtils.refreshTccTxInfo(transaction);
    } catch (Throwable commitException) {
      LOGGER.error("compensable transaction confirm failed.", commitException);
      transactionRepository.update(transaction);
      transactionRepository.addErrorTransaction(transaction);
      throw new RuntimeException(commitException);
    } finally {
      // This runs on success and on failure alike, so a later call on this thread sees no
      // transaction until a new begin.
      transactionThreadLocal.set(null);
    }

    return response;
  }

  public Object rollback() throws NoExistedTransactionException {

    Transaction transaction = getCurrentTransaction();

    if (transaction == null) {
      throw new NoExistedTransactionException();
    }

    transaction.changeStatus(TransactionStatus.CANCELLING);

    Object response = null;
    try {

      transactionRepository.update(transaction);

      // Rollback has no asynchronous path. Transaction.rollback cancels the local participant and
      // then the remote ones on this thread.
      response = transaction.rollback();

      transactionRepository.delete(transaction);
      TccTxInfoUploadUtils.refreshTccTxInfo(transaction);
    } catch (Throwable rollbackException) {
      LOGGER.error("compensable transaction rollback failed.", rollbackException);
      transactionRepository.update(transaction);
      transactionRepository.addErrorTransaction(transaction);
      throw new RuntimeException(rollbackException);
    } finally {
      transactionThreadLocal.set(null);
    }

    return response;
  }
}
