package com.huawei.paas.cse.narayana.handler;

import com.huawei.paas.cse.narayana.api.TransactionContext;

import org.apache.servicecomb.core.Handler;
import org.apache.servicecomb.core.Invocation;
import org.apache.servicecomb.foundation.common.net.URIEndpointObject;
import org.apache.servicecomb.swagger.invocation.AsyncResponse;
import org.apache.servicecomb.swagger.invocation.InvocationType;
import org.jboss.narayana.rest.bridge.inbound.InboundBridge;
import org.jboss.narayana.rest.bridge.inbound.InboundBridgeManager;
import org.jboss.narayana.rest.integration.api.ParticipantsManagerFactory;

public class TwoPCTransactionServerHandler implements Handler {

  @Override
  public void handle(Invocation invocation, AsyncResponse asyncResp) throws Exception {
    // Check the invocation type.
    if (invocation.getInvocationType() != InvocationType.PRODUCER) {
      // Non-producer invocations end here. The chain is not continued.
      asyncResp.consumerFail(new Exception("Invocation type error: Producer is expected!"));
      return;
    }

    String transactionId = invocation.getContext().get(TransactionContext.TRANSACION_ID);
    // No transaction id means a plain call: no bridge and no base URL change.
    if (transactionId == null) {
      invocation.next(asyncResp);
      return;
    }

    URIEndpointObject endpointObject = new URIEndpointObject(
        invocation.getTransport().getPublishEndpoint().getEndpoint());
    // The base URL is set on the shared factory on every transactional call. It comes from this
    // transport's publish endpoint.
    ParticipantsManagerFactory.getInstance().setBaseUrl(getBaseUrl(endpointObject));
    InboundBridge bridge = startBridge(transactionId);

    // The id is stored on the thread before next(), so @Transactional methods reached from here
    // find it in TransactionContext. Afterwards the bridge is stopped and the id cleared, also when
    // the call throws, so a later call on this thread runs outside this transaction.
    TransactionContext.get().setTransactionId(transactionId);
    try {
      invocation.next(asyncResp);
    } finally {
      bridge.stop();
      TransactionContext.get().setTransactionId("");
    }
  }

  private String getBaseUrl(URIEndpointObject endpointObject) {
    String url = "http://";
    if (endpointObject.isSslEnabled()) {
      url = "https://";
    }

    url += endpointObject.getHostOrIp() + ":" + endpointObject.getPort();
    return url;
  }

  private InboundBridge startBridge(String enlistmentUrl) {
    final InboundBridge inboundBridge = InboundBridgeManager.getInstance().createInboundBridge(enlistmentUrl);
    inboundBridge.start();
    return inboundBridge;
  }
}
