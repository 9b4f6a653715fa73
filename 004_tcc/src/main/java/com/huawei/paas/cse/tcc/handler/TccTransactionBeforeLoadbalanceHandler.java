/*
 * Passes every invocation unchanged to the next handler and adds no behaviour of its own at its
 * place in the chain.
 */
package com.huawei.paas.cse.tcc.handler;

import org.apache.servicecomb.core.Handler;
import org.apache.servicecomb.core.Invocation;
import org.apache.servicecomb.swagger.invocation.AsyncResponse;

public class TccTransactionBeforeLoadbalanceHandler implements Handler {

  @Override
  public void handle(Invocation invocation, AsyncResponse asyncResp) throws Exception {
    invocation.next(asyncResp);
  }
}
