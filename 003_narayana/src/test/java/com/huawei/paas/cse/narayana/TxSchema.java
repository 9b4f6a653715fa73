package com.huawei.paas.cse.narayana;

import org.apache.servicecomb.provider.rest.common.RestSchema;
import org.apache.servicecomb.swagger.invocation.context.ContextUtils;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;

import com.huawei.paas.cse.narayana.api.TransactionContext;

/**
 * Answers with the transaction id the call carried and the one the provider's thread holds.
 */
@RestSchema(schemaId = "tx")
@RequestMapping(path = "/tx")
public class TxSchema {
  @GetMapping(path = "/inside")
  public String inside() {
    return ContextUtils.getInvocationContext().getContext(TransactionContext.TRANSACION_ID) + "|"
        + TransactionContext.get().getTransactionId();
  }
}
