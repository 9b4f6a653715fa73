/*
 * Static wrappers that take a fresh default version-0 CipherManager on each call and use
 * SHARE-type keys. decrypt always names the fixed key redis_mgr_remote, while encrypt reads the
 * key name and the domain from the map that CipherUtil.getKeyName returns.
 */
package com.huawei.paas.encrypt.cbb;

import java.util.Map;

/**
 * 操作Jedis的有关操作密码加解密的工具类<br>
 *
 */
public class JedisCipherManager {

    /**
     * REDIS加密对应Domain的名字
     */
    private static final String KEY_NAME = "redis_mgr_remote";

    /**
     * 解密
     *
     * @param encrypted 加密后的字符数组
     * @return 解密后的字符数组
     * @throws CipherException
     */
    public static char[] decrypt(char[] encrypted) throws CipherException {
        CipherManager cipherManager = CipherManager.getInstance();
        return cipherManager.decryptV2(encrypted, KeyType.SHARE, KEY_NAME);
    }

    /**
     * 加密
     *
     * @param plain 需要加密的字符数组
     * @return 加密后的字符数组
     * @throws CipherException
     */
    public static char[] encrypt(char[] plain) throws CipherException {
        Map<String,String> paramMap = CipherUtil.getKeyName();
        CipherManager cipherManager = CipherManager.getInstance();
        // The map's productName entry is passed as the domain, and an absent entry passes null.
        return cipherManager.encryptRemoteV2(plain, KeyType.SHARE, KeyMode.DEFAULT, paramMap.get("keyName"),paramMap.get("productName"));
    }
}
