package com.huawei.paas.encrypt.cbb;

/**
 * 密钥类型<br>
 *
 */
public enum KeyType {
    /**
     * 根密钥类型
     */
    ROOT,
    /**
     * 共享密钥类型
     */
    SHARE,
    /**
     * 应用级密钥类型
     */
    APP,
    /**
     * 本地密钥类型
     */
    LOCAL;
}
