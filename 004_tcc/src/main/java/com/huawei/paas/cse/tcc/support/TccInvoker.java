/*
 * Replays a recorded consumer call in confirm or cancel mode. It finds the target service through
 * the registry's app manager and rebuilds a consumer invocation for the named operation with the
 * stored arguments. It then attaches the serialized transaction context and a tracing-ignore flag
 * and calls the service synchronously. ConsumerTccTransactionHandler stores this method's name and
 * parameter types in each participant's terminator.
 */
package com.huawei.paas.cse.tcc.support;

import com.huawei.paas.cse.tcc.api.TransactionContext;

import org.apache.servicecomb.core.Invocation;
import org.apache.servicecomb.core.invocation.InvocationFactory;
import org.apache.servicecomb.core.provider.consumer.InvokerUtils;
import org.apache.servicecomb.core.provider.consumer.ReferenceConfig;
import org.apache.servicecomb.foundation.common.utils.JsonUtils;
import org.apache.servicecomb.serviceregistry.RegistryUtils;

public class TccInvoker {

  private static final String CONTEXT_IGNORE_TRACE = "x-cse-tracing-ignore";

  public void invokeServiceWithTcc(TransactionContext context,
      String microserviceName,
      String microserviceVersionRule,
      String operationQualifiedName,
      String transportName,
      Object[] args) throws Exception {
    ReferenceConfig referenceConfig = new ReferenceConfig(
        RegistryUtils.getServiceRegistry().getAppManager(),
        microserviceName,
        microserviceVersionRule,
        transportName);
    Invocation invocation = InvocationFactory.forConsumer(referenceConfig, operationQualifiedName,
        args);
    // With the header set beforehand, ConsumerTccTransactionHandler finds a context when it runs
    // for this call and does not enlist another participant.
    invocation.getContext().put("X-Tcc-Context", JsonUtils.writeValueAsString(context));
    invocation.getContext().put(CONTEXT_IGNORE_TRACE, "true");
    // Any failure, errors included, is wrapped in a checked Exception, so callers handle a single
    // exception type.
    try {
      InvokerUtils.syncInvoke(invocation);
    } catch (Throwable throwable) {
      throw new Exception(throwable);
    }
  }
}
