package com.huawei.paas.encrypt.cbb;

/**
 * 密钥模式<br>
 *
 */
public enum KeyMode {
    /**
     * kmc
     */
    KMC,

    /**
     * cloudsop
     */
    CLOUDSOP,

    /**
     * default
     */
    DEFAULT;
}
