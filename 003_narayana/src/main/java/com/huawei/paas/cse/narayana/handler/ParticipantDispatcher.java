package com.huawei.paas.cse.narayana.handler;

import javax.ws.rs.core.Response;

import org.apache.servicecomb.transport.rest.vertx.VertxHttpDispatcher;
import org.jboss.jbossts.star.util.TxMediaType;
import org.jboss.narayana.rest.integration.HeuristicMapper;
import org.jboss.narayana.rest.integration.ParticipantResource;
import org.jboss.narayana.rest.integration.api.HeuristicException;

import io.vertx.ext.web.Router;
import io.vertx.ext.web.RoutingContext;
import io.vertx.ext.web.handler.BodyHandler;

/**
 * Serves Narayana's participant resource at the REST publish endpoint, the base URL that
 * twopc-server gives the participants of its inbound bridges: the coordinator prepares, commits and
 * rolls them back at /rest-at-participant/{id}.
 */
public class ParticipantDispatcher implements VertxHttpDispatcher {

  private final ParticipantResource resource = new ParticipantResource();

  @Override
  public int getOrder() {
    // Before the REST dispatcher, which takes every path.
    return 0;
  }

  @Override
  public void init(Router router) {
    router.route("/" + ParticipantResource.BASE_PATH_SEGMENT + "/:id").handler(BodyHandler.create())
        .blockingHandler(this::dispatch, false);
  }

  private void dispatch(RoutingContext context) {
    String id = context.request().getParam("id");
    Response response;
    try {
      switch (context.request().method()) {
        case PUT:
          response = resource.terminate(id, context.getBodyAsString());
          break;
        case DELETE:
          response = resource.forgetHeuristic(id);
          break;
        default:
          response = resource.getStatus(id);
      }
    } catch (HeuristicException e) {
      response = new HeuristicMapper().toResponse(e);
    }

    context.response().setStatusCode(response.getStatus());
    if (response.getEntity() == null) {
      context.response().end();
    } else {
      context.response().putHeader("Content-Type", TxMediaType.TX_STATUS_MEDIA_TYPE)
          .end(response.getEntity().toString());
    }
  }
}
