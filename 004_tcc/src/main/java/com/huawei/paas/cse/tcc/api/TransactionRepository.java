package com.huawei.paas.cse.tcc.api;

/**
 * Where transactions are kept between their phases. TransactionManager creates the configured
 * implementation through its no-argument constructor.
 */
public interface TransactionRepository {
  void create(Transaction transaction);

  void update(Transaction transaction);

  void delete(Transaction transaction);

  Transaction findByXid(TransactionXid xid);

  /**
   * Keeps a transaction whose confirm or cancel failed apart from the running ones.
   */
  void addErrorTransaction(Transaction transaction);
}
