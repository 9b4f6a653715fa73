/*
 * Spring configuration that registers the aspect and interceptor for @Transactional methods and
 * wires Narayana's JTA TransactionManager and UserTransaction into a Spring JtaTransactionManager
 * and TransactionTemplate. Class-based proxies are enabled so classes without interfaces can be
 * advised.
 */
package com.huawei.paas.cse.narayana.spring;

import com.huawei.paas.cse.narayana.interceptor.TransactionalInterceptor;

import javax.transaction.TransactionManager;
import javax.transaction.UserTransaction;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.EnableAspectJAutoProxy;
import org.springframework.transaction.jta.JtaTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

@Configuration
@EnableAspectJAutoProxy(proxyTargetClass = true)
public class TransactionAutoConfigure {
  @Bean
  public TransactionalAspect transactionalAspect() {
    return new TransactionalAspect();
  }

  @Bean
  public TransactionalInterceptor transactionalInterceptor() {
    return new TransactionalInterceptor();
  }

  /**
   * Both JTA beans come from static Narayana factory methods.
   */
  @Bean
  public TransactionManager transactionManagerImpl() {
    return com.arjuna.ats.jta.TransactionManager.transactionManager();
  }

  @Bean
  public UserTransaction userTransaction() {
    return com.arjuna.ats.jta.UserTransaction.userTransaction();
  }

  /**
   * Spring resolves both parameters from the two JTA beans above.
   */
  @Bean
  public JtaTransactionManager transactionManager(TransactionManager transactionManagerImpl,
                                                  UserTransaction userTransaction) {
    return new JtaTransactionManager(userTransaction, transactionManagerImpl);
  }

  @Bean
  public TransactionTemplate transactionTemplate(JtaTransactionManager transactionManager) {
    return new TransactionTemplate(transactionManager);
  }
}
