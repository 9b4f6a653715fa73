/*
 * Consumer-side handler that passes the calling thread's transaction id to the remote call by
 * copying it from TransactionContext into the invocation context before the chain continues.
 */
package com.huawei.paas.cse.narayana.handler;

import com.huawei.paas.cse.narayana.api.TransactionContext;

import org.apache.commons.lang.StringUtils;
import org.apache.servicecomb.core.Handler;
import org.apache.servicecomb.core.Invocation;
import org.apache.servicecomb.swagger.invocation.AsyncResponse;

public class TwoPCTransactionClientHandler implements Handler {

  @Override
  public void handle(Invocation invocation, AsyncResponse asyncResp) throws Exception {
    String contextValue = invocation.getContext().get(TransactionContext.TRANSACION_ID);
    // An id already in the invocation context wins; a null or empty thread id adds nothing.
    if (contextValue == null) {
      String transactionId = TransactionContext.get().getTransactionId();
      if (!StringUtils.isEmpty(transactionId)) {
        invocation.getContext().put(TransactionContext.TRANSACION_ID, transactionId);
      }
    }

    invocation.next(asyncResp);
  }
}
