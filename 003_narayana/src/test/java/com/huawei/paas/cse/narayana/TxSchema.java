package com.huawei.paas.cse.narayana;

import javax.transaction.Transaction;

import org.apache.servicecomb.foundation.common.utils.BeanUtils;
import org.apache.servicecomb.provider.rest.common.RestSchema;
import org.apache.servicecomb.swagger.invocation.context.ContextUtils;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;

import com.arjuna.ats.jta.TransactionManager;
import com.huawei.paas.cse.narayana.api.TransactionContext;

/**
 * Answers with the transaction id the call carried and the one the provider's thread holds. In a
 * bridged transaction it enlists a RecordingXAResource.
 */
@RestSchema(schemaId = "tx")
@RequestMapping(path = "/tx")
public class TxSchema {
  @GetMapping(path = "/inside")
  public String inside() throws Exception {
    Transaction bridged = TransactionManager.transactionManager().getTransaction();
    if (bridged != null) {
      bridged.enlistResource(new RecordingXAResource());
    }
    return ContextUtils.getInvocationContext().getContext(TransactionContext.TRANSACION_ID) + "|"
        + TransactionContext.get().getTransactionId();
  }

  /** The id that a REQUIRED method of the provider runs in. */
  @GetMapping(path = "/required")
  public String required() throws Exception {
    return BeanUtils.getContext().getBean(TxService.class).required(() -> TransactionContext.get().getTransactionId());
  }
}
