/*
 * A ServiceComb handler that records nothing: creating it logs a removal warning, and each
 * invocation is forwarded unchanged to the next handler.
 */
package com.huawei.paas.cse.handler.stats;

import org.apache.servicecomb.core.Handler;
import org.apache.servicecomb.core.Invocation;
import org.apache.servicecomb.swagger.invocation.AsyncResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PerfStatsHandler implements Handler {
  private static final Logger LOGGER = LoggerFactory.getLogger(PerfStatsHandler.class);

  /**
   * The warning is logged once for each instance created, not per request.
   */
  public PerfStatsHandler() {
    LOGGER.warn(
        "Perf-stats has been removed, please removed it from handler chain and use metrics instead. See servicecomb.metrics.publisher.defaultLog.enabled.");
  }

  @Override
  public void handle(Invocation invocation, AsyncResponse asyncResp) throws Exception {
    // Passing the same asyncResp lets the response return to the caller untouched.
    invocation.next(asyncResp);
  }
}
