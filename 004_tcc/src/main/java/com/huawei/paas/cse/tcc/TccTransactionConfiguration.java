/*
 * Exposes the TCC settings as static lookups on Archaius dynamic properties whose keys begin with
 * servicecomb.tcc.transaction. Each getter asks DynamicPropertyFactory again on every call, so the
 * next caller sees a changed value, and each getter supplies its own default when the key is
 * unset.
 */
package com.huawei.paas.cse.tcc;

import com.netflix.config.DynamicPropertyFactory;

public final class TccTransactionConfiguration {

  private static final String TRANSACTION_PREFIX = "servicecomb";

  private static final String TRANSACTION_REPOSITORY_NAME =
      TRANSACTION_PREFIX + ".tcc.transaction.repository";

  private static final String REPOSITORY_FILESYSTEM_PATH =
      TRANSACTION_REPOSITORY_NAME + ".file.path";

  private static final String TRANSACTION_SESSIONSTICK =
      TRANSACTION_PREFIX + ".tcc.transaction.sessionstick";

  private static final String TRANSACTION_RECOVER =
      TRANSACTION_PREFIX + ".tcc.transaction.recover";

  private static final String TRANSACTION_REDIS_HOST =
      TRANSACTION_PREFIX + ".tcc.transaction.redis.host";

  private static final String TRANSACTION_REDIS_PORT =
      TRANSACTION_PREFIX + ".tcc.transaction.redis.port";

  private static final String TRANSACTION_REDIS_PASSWORD =
      TRANSACTION_PREFIX + ".tcc.transaction.redis.password";

  private static final int DEFAULT_REDIS_PORT = 6379;

  private TccTransactionConfiguration() {
  }

  /**
   * The value is a fully qualified class name that TransactionManager loads by reflection and
   * creates through its no-argument constructor. When the key is unset, the file system repository
   * is used.
   */
  public static String getTransactionRepository() {
    return DynamicPropertyFactory.getInstance()
        .getStringProperty(TRANSACTION_REPOSITORY_NAME,
            "com.huawei.paas.cse.tcc.repository.FileSystemTransactionRepository").get();
  }

  /**
   * Recovery defaults to true, while the session-stick flag below defaults to false.
   */
  public static boolean isRecoverMode() {
    return DynamicPropertyFactory.getInstance().getBooleanProperty(TRANSACTION_RECOVER, true).get();
  }

  public static boolean getTransactionSessionstick() {
    return DynamicPropertyFactory.getInstance().getBooleanProperty(TRANSACTION_SESSIONSTICK, false).get();
  }

  /**
   * The default path tcc is returned as given and is not resolved against any base directory here.
   */
  public static String getFileSystemRepositoryPath() {
    return DynamicPropertyFactory.getInstance().getStringProperty(REPOSITORY_FILESYSTEM_PATH, "tcc")
        .get();
  }

  public static String getTransactionRedisHost() {
    return DynamicPropertyFactory.getInstance().getStringProperty(TRANSACTION_REDIS_HOST, "localhost")
        .get();
  }

  public static int getTransactionRedisPort() {
    return DynamicPropertyFactory.getInstance().getIntProperty(TRANSACTION_REDIS_PORT, DEFAULT_REDIS_PORT)
        .get();
  }

  public static String getTransactionRedisPassword() {
    // Unlike the other getters, this one defaults to null, so callers must handle a missing
    // password.
    return DynamicPropertyFactory.getInstance().getStringProperty(TRANSACTION_REDIS_PASSWORD, null)
        .get();
  }
}
