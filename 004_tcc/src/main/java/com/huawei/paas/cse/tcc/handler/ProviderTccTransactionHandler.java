/*
 * Runs on the provider side and routes each incoming call by the transaction status in the
 * X-Tcc-Context header, which it removes from the invocation context. With no header the call
 * passes straight through. TRYING starts a branch transaction, runs the business operation through
 * the rest of the chain, and then unbinds the branch. CONFIRMING and CANCELLING rejoin the
 * existing branch and answer with the result of commit or rollback without calling the rest of the
 * chain. Any other status fails with NoExistedTransactionException.
 */
package com.huawei.paas.cse.tcc.handler;

import com.huawei.paas.cse.tcc.TransactionManager;
import com.huawei.paas.cse.tcc.api.NoExistedTransactionException;
import com.huawei.paas.cse.tcc.api.Transaction;
import com.huawei.paas.cse.tcc.api.TransactionContext;
import com.huawei.paas.cse.tcc.api.TransactionStatus;
import com.huawei.paas.cse.tcc.utils.TccExceptionUtils;

import java.nio.charset.Charset;

import org.apache.servicecomb.core.Handler;
import org.apache.servicecomb.core.Invocation;
import org.apache.servicecomb.foundation.common.utils.JsonUtils;
import org.apache.servicecomb.serviceregistry.RegistryUtils;
import org.apache.servicecomb.swagger.invocation.AsyncResponse;
import org.apache.servicecomb.swagger.invocation.InvocationType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProviderTccTransactionHandler implements Handler {

  private static final Logger LOGGER =
      LoggerFactory.getLogger(ProviderTccTransactionHandler.class);

  private static final String NAME = "tcc-server";

  @Override
  public void handle(Invocation invocation, AsyncResponse asyncResp) throws Exception {
    // Only producer-side invocations are accepted; otherwise the response fails with a mismatch
    // error.
    if (invocation.getInvocationType() != InvocationType.PRODUCER) {
      asyncResp.consumerFail(TccExceptionUtils.tccHandlerMismatch(NAME,
          RegistryUtils.getMicroservice().getServiceName(),
          InvocationType.PRODUCER));
      return;
    }

    // The header is removed rather than read, so later handlers and the business code find no
    // X-Tcc-Context in this invocation's context.
    String strContext = invocation.getContext().remove("X-Tcc-Context");
    if (strContext == null) {
      invocation.next(asyncResp);
      return;
    }

    // The header holds JSON written by the consumer handler or TccInvoker; its bytes are taken
    // with the platform default charset.
    TransactionContext transactionContext =
        JsonUtils.readValue(strContext.getBytes(Charset.defaultCharset()),
            TransactionContext.class);
    TransactionStatus transactionStatus = transactionContext.getStatus();
    LOGGER.debug("global tcc transaction {} exist", transactionContext.getXid());
    switch (transactionStatus) {
      case TRYING: {
          Transaction transaction =
              TransactionManager.INSTANCE.propagationNewBegin(transactionContext);
          LOGGER.debug("new a branch tcc transaction {}", transaction.getXid());

          // The business operation runs only in this branch. The branch is unbound afterwards, so
          // a later call on this thread does not see it.
          try {
            invocation.next(asyncResp);
          } finally {
            TransactionManager.INSTANCE.setTransaction(null);
          }

          break;
        }

      case CONFIRMING: {
          // Confirm and cancel never call invocation.next. The response is the value of commit(),
          // and a missing branch record becomes a failed response rather than a thrown exception.
          try {
            TransactionManager.INSTANCE.propagationExistBegin(transactionContext);
            asyncResp.success(TransactionManager.INSTANCE.commit());
          } catch (NoExistedTransactionException exception) {
            LOGGER.warn("tcc transaction {} does not exist, "
                    + "please make sure it is committed",
                transactionContext.getXid());
            asyncResp.fail(invocation.getInvocationType(), exception);
          }
          break;
        }

      case CANCELLING: {
          try {
            TransactionManager.INSTANCE.propagationExistBegin(transactionContext);
            asyncResp.success(TransactionManager.INSTANCE.rollback());
          } catch (NoExistedTransactionException exception) {
            LOGGER.warn("tcc transaction {} does not exist, " +
                "please make sure it is canceled", transactionContext.getXid());
            asyncResp.fail(invocation.getInvocationType(), exception);
          }
          break;
        }

      // Statuses other than the three above are answered as an unknown transaction.
      default: {
          asyncResp.fail(invocation.getInvocationType(), new NoExistedTransactionException());
          break;
        }
    }
  }
}
