package com.huawei.paas.encrypt.cbb.impl;

/**
 * Where the key files are: KEY_HOME from the environment, else the KEY_HOME system property, else
 * the working directory; the same home that KeyManagerImpl.findPathByName and InitKey use.
 */
public final class DefaultEnvUtil {
    private static final String KEY_HOME = "KEY_HOME";

    private DefaultEnvUtil() {
    }

    public static String getRootKeyHome() {
        String home = System.getenv(KEY_HOME);
        if (home == null || home.isEmpty()) {
            home = System.getProperty(KEY_HOME);
        }
        return (home == null || home.isEmpty()) ? "." : home;
    }

    /**
     * The work keys lie beside the root key.
     */
    public static String getWorkKeyHome() {
        return getRootKeyHome();
    }
}
