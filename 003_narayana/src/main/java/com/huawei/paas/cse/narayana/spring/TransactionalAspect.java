/*
 * Spring AOP aspect that sends each call to a method annotated with Spring's @Transactional to the
 * injected TransactionalInterceptor, which does all the transaction handling.
 */
package com.huawei.paas.cse.narayana.spring;

import com.huawei.paas.cse.narayana.interceptor.TransactionalInterceptor;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.Ordered;

@Aspect
public class TransactionalAspect implements Ordered {

  /**
   * Order 800; among ordered aspects, lower values run outside higher ones.
   */
  private static final int NUMBER_ORDER = 800;

  private int order = NUMBER_ORDER;

  @Autowired
  private TransactionalInterceptor transactionalInterceptor;

  @Pointcut("@annotation(org.springframework.transaction.annotation.Transactional)")
  public void transactionService() {
  }

  @Around("transactionService()")
  public Object interceptTransactionMethod(ProceedingJoinPoint pjp) throws Throwable {
    return transactionalInterceptor.interceptTransactionMethod(pjp);
  }

  /**
   * Defines the aspect sequence, which will take effect if there is other aspects.
   *
   * @see Ordered#getOrder()
   */
  @Override
  public int getOrder() {
    return order;
  }
}
