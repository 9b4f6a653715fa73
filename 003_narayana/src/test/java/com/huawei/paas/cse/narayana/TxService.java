/*
 * Spring bean whose methods each run the given work under one @Transactional propagation, or do
 * nothing under one. Tests use it to see how the interceptor treats REQUIRED, SUPPORTS, MANDATORY,
 * NEVER, REQUIRES_NEW, NOT_SUPPORTED and NESTED. Interception applies only when these methods are
 * called on the bean from the Spring context. callProvider is static, so it is never intercepted.
 */
package com.huawei.paas.cse.narayana;

import java.util.concurrent.Callable;

import org.apache.servicecomb.provider.springmvc.reference.RestTemplateBuilder;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * A Spring bean whose @Transactional methods run the tests' work.
 */
@Component
public class TxService {
  /**
   * Runs in whatever transaction the caller holds; the reply is "<carried id>|<provider thread
   * id>".
   */
  public static String callProvider() {
    return RestTemplateBuilder.create().getForObject("cse://narayana-test/tx/inside", String.class);
  }

  /**
   * Default propagation REQUIRED; an exception from the work propagates to the caller.
   */
  @Transactional
  public <T> T required(Callable<T> work) throws Exception {
    return work.call();
  }

  @Transactional(propagation = Propagation.SUPPORTS)
  public <T> T supports(Callable<T> work) throws Exception {
    return work.call();
  }

  @Transactional(propagation = Propagation.MANDATORY)
  public <T> T mandatory(Callable<T> work) throws Exception {
    return work.call();
  }

  @Transactional(propagation = Propagation.NEVER)
  public <T> T never(Callable<T> work) throws Exception {
    return work.call();
  }

  /**
   * Empty bodies: anything these three throw comes from the interception.
   */
  @Transactional(propagation = Propagation.REQUIRES_NEW)
  public void requiresNew() {
  }

  @Transactional(propagation = Propagation.NOT_SUPPORTED)
  public void notSupported() {
  }

  @Transactional(propagation = Propagation.NESTED)
  public void nested() {
  }
}
