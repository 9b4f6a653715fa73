/*
 * Runs on the consumer side of a call. When the calling thread has a current TCC transaction and
 * the request has no X-Tcc-Context yet, it records the remote service as a participant of that
 * transaction and saves the transaction through the repository. It then attaches a serialized
 * context so the provider can join the transaction. The participant holds two prepared calls to
 * TccInvoker.invokeServiceWithTcc, one with CONFIRMING status and one with CANCELLING status, and
 * both replay the same target service, operation, transport and arguments. Apart from a wrong
 * invocation type, the handler passes the invocation on down the chain whether or not a
 * transaction was found.
 */
package com.huawei.paas.cse.tcc.handler;

import com.huawei.paas.cse.tcc.Participant;
import com.huawei.paas.cse.tcc.Terminator;
import com.huawei.paas.cse.tcc.TransactionManager;
import com.huawei.paas.cse.tcc.api.InvocationContext;
import com.huawei.paas.cse.tcc.api.Transaction;
import com.huawei.paas.cse.tcc.api.TransactionContext;
import com.huawei.paas.cse.tcc.api.TransactionRepository;
import com.huawei.paas.cse.tcc.api.TransactionStatus;
import com.huawei.paas.cse.tcc.api.TransactionXid;
import com.huawei.paas.cse.tcc.support.TccInvoker;
import com.huawei.paas.cse.tcc.utils.TccExceptionUtils;

import org.apache.servicecomb.core.Handler;
import org.apache.servicecomb.core.Invocation;
import org.apache.servicecomb.foundation.common.utils.JsonUtils;
import org.apache.servicecomb.serviceregistry.RegistryUtils;
import org.apache.servicecomb.swagger.invocation.AsyncResponse;
import org.apache.servicecomb.swagger.invocation.InvocationType;

public class ConsumerTccTransactionHandler implements Handler {

  /**
   * Parameter types of TccInvoker.invokeServiceWithTcc in declaration order; they must match the
   * order of the arguments handed to each InvocationContext below.
   */
  private static final Class<?>[] PARAM_TYPES = new Class[] {
      TransactionContext.class,
      String.class,
      String.class,
      String.class,
      String.class,
      Object[].class};

  private static final String NAME = "tcc-client";

  @Override
  public void handle(Invocation invocation, AsyncResponse asyncResp) throws Exception {
    // Only consumer-side invocations are handled; any other type fails the response with a
    // mismatch error and stops the chain here.
    if (invocation.getInvocationType() != InvocationType.CONSUMER) {
      asyncResp.consumerFail(TccExceptionUtils.tccHandlerMismatch(NAME,
          RegistryUtils.getMicroservice().getServiceName(),
          InvocationType.CONSUMER));
      return;
    }

    String strContext = invocation.getContext().get("X-Tcc-Context");
    // A context already in the invocation is left as it is and no participant is enlisted; only a
    // missing context leads to enlistment.
    if (strContext == null) {
      Transaction transaction = TransactionManager.INSTANCE.getCurrentTransaction();
      if (null != transaction) {
        // The new xid carries only the global transaction id, and the outgoing context and the
        // participant share it.
        TransactionXid xid = new TransactionXid(transaction.getXid().getGlobalTransactionId());
        TransactionContext transactionContext =
            new TransactionContext(xid, transaction.getStatus());
        Participant participant = generateAndEnlistConsumerParticipant(xid, invocation);
        transaction.enlistRemoteParticipant(participant);
        TransactionRepository transactionRepository =
            TransactionManager.INSTANCE.getTransactionRepository();
        // The transaction is saved after enlisting, so the stored record already lists the remote
        // participant before the remote call goes out.
        transactionRepository.update(transaction);

        // ProviderTccTransactionHandler reads this header and chooses try, confirm or cancel from
        // the status it carries.
        invocation.getContext().put("X-Tcc-Context",
            JsonUtils.writeValueAsString(transactionContext));
      }
    }

    invocation.next(asyncResp);
  }

  /**
   * Builds a participant whose terminator can later replay this call in confirm or cancel mode;
   * the caller enlists it.
   */
  private Participant generateAndEnlistConsumerParticipant(TransactionXid xid,
      Invocation serviceInvocation) {
    String microserviceName = serviceInvocation.getMicroserviceName();
    String microserviceVersionRule = serviceInvocation.getMicroserviceVersionRule();
    String operationQualifiedName = serviceInvocation.getOperationMeta().getSchemaQualifiedName();
    String transportName = serviceInvocation.getConfigTransportName();

    // Both invocation contexts take the same arguments array from the original call and differ
    // only in the status of their transaction context.
    InvocationContext confirmInvocation = new InvocationContext(TccInvoker.class,
        "invokeServiceWithTcc",
        PARAM_TYPES,
        new TransactionContext(xid, TransactionStatus.CONFIRMING),
        microserviceName,
        microserviceVersionRule,
        operationQualifiedName,
        transportName,
        serviceInvocation.getArgs());

    InvocationContext cancelInvocation = new InvocationContext(TccInvoker.class,
        "invokeServiceWithTcc",
        PARAM_TYPES,
        new TransactionContext(xid, TransactionStatus.CANCELLING),
        microserviceName,
        microserviceVersionRule,
        operationQualifiedName,
        transportName,
        serviceInvocation.getArgs());

    return new Participant(xid,
        new Terminator(confirmInvocation,
            cancelInvocation));
  }
}
