/*
 * Runs around each @Transactional method: it reads the thread's transaction id from
 * TransactionContext and maps the annotation's propagation to two flags. postHandler then either
 * starts, commits or rolls back a coordinator transaction through TxSupport, or runs the method
 * under the existing id. The coordinator URI is looked up once and cached in a field. Commits and
 * rollbacks are counted in UploadUtils, which also gets the method's name.
 */
package com.huawei.paas.cse.narayana.interceptor;

import com.huawei.paas.cse.narayana.api.TransactionContext;
import com.huawei.paas.cse.narayana.upload.UploadUtils;
import com.huawei.paas.cse.narayana.utils.TxUtils;

import java.lang.reflect.Method;

import org.apache.commons.lang.NotImplementedException;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.reflect.MethodSignature;
import org.jboss.jbossts.star.util.TxSupport;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.transaction.NoTransactionException;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionUsageException;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

public class TransactionalInterceptor {

  /**
   * Coordinator URI, resolved on the first call and reused by later calls on this instance.
   */
  private String txnmgrurl;

  public Object interceptTransactionMethod(ProceedingJoinPoint pjp) throws Throwable {
    if (txnmgrurl == null) {
      txnmgrurl = TxUtils.getCoordinatorURI();
    }

    TxSupport txSupport = new TxSupport(txnmgrurl);
    TransactionContext context = TransactionContext.get();
    String transactionId = context.getTransactionId();

    // transactionStarted true means this call joins an existing id (REQUIRED or MANDATORY). Only
    // when it is false and needTransaction is true does this call start, commit and roll back its
    // own transaction.
    boolean transactionStarted = false;
    boolean needTransaction = true;

    MethodSignature signature = (MethodSignature) pjp.getSignature();
    Method method = signature.getMethod();
    // Records class plus method name, e.g. com.example.OrderService.pay, as the name UploadUtils
    // reports.
    UploadUtils.setTxName(pjp.getTarget().getClass().getName() + "." + method.getName());

    Transactional transactional = AnnotationUtils.getAnnotation(method, Transactional.class);
    Propagation propagation = transactional.propagation();
    // REQUIRED joins a non-empty id or else starts one; SUPPORTS and NEVER run without starting
    // anything; MANDATORY needs an id; the other values throw before the method runs.
    switch (propagation.value()) {
      case TransactionDefinition.PROPAGATION_REQUIRED:
        if (!StringUtils.isEmpty(transactionId)) {
          transactionStarted = true;
        }
        break;

      case TransactionDefinition.PROPAGATION_SUPPORTS:
        needTransaction = false;
        break;

      case TransactionDefinition.PROPAGATION_MANDATORY:
        if (StringUtils.isEmpty(transactionId)) {
          throw new NoTransactionException("Transaction not exists");
        }
        transactionStarted = true;
        break;

      case TransactionDefinition.PROPAGATION_REQUIRES_NEW:
        throw new NotImplementedException("Transaction with PROPAGATION_REQUIRES_NEW not support currently!");

      case TransactionDefinition.PROPAGATION_NOT_SUPPORTED:
        throw new NotImplementedException("Transaction with PROPAGATION_NOT_SUPPORTED not support currently!");

      case TransactionDefinition.PROPAGATION_NEVER:
        if (!StringUtils.isEmpty(transactionId)) {
          throw new TransactionUsageException("Transaction already exists");
        }
        needTransaction = false;
        break;

      case TransactionDefinition.PROPAGATION_NESTED:
        throw new NotImplementedException("Transaction with PROPAGATION_NESTED not support currently!");
    }

    return postHandler(pjp, txSupport, context, transactionId, transactionStarted, needTransaction);
  }

  private Object postHandler(ProceedingJoinPoint pjp, TxSupport txSupport, TransactionContext context,
                             String transactionId, boolean transactionStarted, boolean needTransaction)
      throws Throwable {
    if (!transactionStarted && needTransaction) {
      txSupport.startTx();
      transactionId = txSupport.getDurableParticipantEnlistmentURI();
    }

    // Written even when joining or needing no transaction; for SUPPORTS and NEVER this writes back
    // the value just read.
    context.setTransactionId(transactionId);

    Object ret = null;
    try {
      ret = pjp.proceed();
      // Commit runs only after the method returns normally; an exception thrown by the commit
      // itself lands in the catch below and triggers rollback.
      commit(transactionStarted, needTransaction, txSupport);
    } catch (Exception e) {
      rollback(transactionStarted, needTransaction, txSupport);
      throw e;
    } finally {
      // Only a call that started its own transaction empties the thread's id; after a call that
      // joined an outer transaction, or needed none, the thread keeps the outer's id.
      if (!transactionStarted && needTransaction) {
        clearContext(context);
      }
    }

    return ret;
  }

  /**
   * Does nothing unless this call started the transaction, so a joined call leaves completion to
   * the outer caller.
   */
  private void rollback(boolean transactionStarted, boolean needTransaction, TxSupport txSupport) {
    if (!transactionStarted && needTransaction) {
      txSupport.rollbackTx();
      UploadUtils.increaseRollbacked();
    }
  }

  /**
   * Same condition as rollback: only the call that started the transaction commits it and counts
   * it.
   */
  private void commit(boolean transactionStarted, boolean needTransaction, TxSupport txSupport) {
    if (!transactionStarted && needTransaction) {
      txSupport.commitTx();
      UploadUtils.increaseCommitted();
    }
  }

  /**
   * An empty string marks no transaction; the isEmpty checks treat it like null.
   */
  private void clearContext(TransactionContext context) {
    context.setTransactionId("");
  }
}
