package com.huawei.paas.encrypt.cbb;

import com.huawei.paas.encrypt.cbb.impl.CipherManager2;
import com.huawei.paas.encrypt.cbb.impl.CipherManagerExtend;

import java.io.File;

/**
 * 加解密工具抽象类<br>
 */
public abstract class CipherManager {

    /**
     * 根密钥标记
     */
    @Deprecated
    public static final String ROOT_KEY = "root";

    /**
     * 函数功能 获取缺省版本(0)的加密工具类
     *
     * @return CipherManager
     */
    public static CipherManager getInstance() throws CipherException {
        // Version 0 is the default, so this always returns a CipherManagerExtend.
        return getInstance(0);
    }

    /**
     * 函数功能 按照版本获取加密工具类
     *
     * @return CipherManager
     */
    public static CipherManager getInstance(int version) throws CipherException {
        // Every call builds a new instance. Nothing is cached, so key state loaded by one instance
        // is not seen by another.
        switch (version) {
            case 0:
                // Version 0 maps to CipherManagerExtend. Callers of getInstance() depend on this
                // mapping.
                return new CipherManagerExtend();
            case 1:
                // Version 1 maps to CipherManager2. Adding a version here needs its own case, or
                // callers get the exception below.
                return new CipherManager2();
            default:
                // Any other number, negative ones included, fails here rather than falling back to
                // a default.
                throw new CipherException("Unsupported version : " + version);
        }
    }

    /**
     * 函数功能 生成密码摘要<br>
     * 函数用途 加密-普通
     *
     * @param password 密码
     * @return byte[] 密码摘要
     */
    public abstract byte[] encodePasswordByte(char[] password) throws CipherException;

    /**
     * 函数功能 校验密码摘要<br>
     * 函数用途 加密-普通(byte[])
     *
     * @param encoded 摘要
     * @param password 密码
     * @return true:成功;false:失败
     * @throws CipherException
     */
    public abstract boolean matchPasswordByte(byte[] encoded, char[] password) throws CipherException;

    /**
     * 函数功能 生成密码摘要<br>
     * 函数用途 加密-普通
     *
     * @param password 密码
     * @return char[] 密码摘要
     */
    public abstract char[] encodePasswordChar(char[] password) throws CipherException;

    /**
     * 函数功能 校验密码摘要<br>
     * 函数用途 加密-普通(char []) <br>
     *
     * @param encoded 摘要
     * @param password 密码
     * @return true:成功;false:失败
     * @throws CipherException
     */
    public abstract boolean matchPasswordChar(char[] encoded, char[] password) throws CipherException;

    /**
     * 函数功能 加密-高安 <br>
     * 函数用途 byte [] AES加密函数
     *
     * @param plain 待加密内容
     * @param keyType 密钥类型
     * @param keyName 工作密钥名字，是域变量保存时取的名字；
     * @return byte [] 加密后数据
     */
    public abstract byte[] encrypt(byte[] plain, KeyType keyType, String keyName) throws CipherException;

    /**
     * 函数功能 加密-高安<br>
     * 函数用途 byte [] AES加密函数
     *
     * @param plain 待加密内容
     * @param workKey 工作密钥文件
     * @return byte [] 加密后数据
     */
    public abstract byte[] encrypt(byte[] plain, File workKey) throws CipherException;

    /**
     * 函数功能 加密-高安<br>
     * 函数用途 byte [] AES加密函数
     *
     * @param plain 待加密内容
     * @param rootKey 根密钥文件
     * @param workKey 工作密钥文件
     * @return byte [] 加密后数据
     */
    public abstract byte[] encrypt(byte[] plain, File rootKey, File workKey) throws CipherException;

    /**
     * 函数功能 加密-高安 <br>
     * 函数用途 char [] AES加密函数
     *
     * @param plain 待加密密码
     * @param keyType 密钥类型
     * @param keyName 工作密钥名字，是域变量保存时取的名字；
     * @return char [] 加密后密码
     */
    public abstract char[] encrypt(char[] plain, KeyType keyType, String keyName) throws CipherException;

    /**
     * 函数功能 加密-高安<br>
     * 函数用途 char [] AES加密函数
     *
     * @param plain 待加密密码
     * @param workKey 工作密钥文件
     * @return char [] 加密后密码
     */
    public abstract char[] encrypt(char[] plain, File workKey) throws CipherException;

    /**
     * 函数功能 加密-高安<br>
     * 函数用途 char [] AES加密函数
     *
     * @param plain 待加密密码
     * @param rootKey 根密钥文件
     * @param workKey 工作密钥文件
     * @return char [] 加密后密码
     */
    public abstract char[] encrypt(char[] plain, File rootKey, File workKey) throws CipherException;

    /**
     * 函数功能 解密-高安<br>
     * 函数用途 byte[]   AES 解密函数
     *
     * @param encrypted 待解密内容
     * @param keyType 密钥类型
     * @param keyName 工作密钥名字，是域变量保存时取的名字；
     * @return 解密后数据
     */
    public abstract byte[] decrypt(byte[] encrypted, KeyType keyType, String keyName) throws CipherException;

    /**
     * 函数功能 解密-高安<br>
     * 函数用途 byte[]   AES 解密函数
     *
     * @param encrypted 待解密内容
     * @param workKey 工作密钥文件
     * @return 解密后数据
     */
    public abstract byte[] decrypt(byte[] encrypted, File workKey) throws CipherException;

    /**
     * 函数功能 解密-高安<br>
     * 函数用途 byte[]   AES 解密函数
     *
     * @param encrypted 待解密内容
     * @param rootKey 根密钥文件
     * @param workKey 工作密钥文件
     * @return 解密后数据
     */
    public abstract byte[] decrypt(byte[] encrypted, File rootKey, File workKey) throws CipherException;

    /**
     * 函数功能 解密-高安<br>
     * 函数用途 char [] AES 解密函数
     *
     * @param encrypted 待解密密码
     * @param keyType 密钥类型
     * @param keyName 工作密钥名字，是域变量保存时取的名字；
     * @return char [] 解密后密码
     */
    public abstract char[] decrypt(char[] encrypted, KeyType keyType, String keyName) throws CipherException;

    /**
     * 函数功能 解密-高安<br>
     * 函数用途 char [] AES 解密函数
     *
     * @param encrypted 待解密密码
     * @param workKey 工作密钥文件
     * @return char [] 解密后密码
     */
    public abstract char[] decrypt(char[] encrypted, File workKey) throws CipherException;

    /**
     * 函数功能 解密-高安<br>
     * 函数用途 char [] AES 解密函数
     *
     * @param encrypted 待解密密码
     * @param rootKey 根密钥文件
     * @param workKey 工作密钥文件
     * @return char [] 解密后密码
     */
    public abstract char[] decrypt(char[] encrypted, File rootKey, File workKey) throws CipherException;

    /**
     * 函数功能 释放内存内密钥<br>
     * 函数用途 释放内存内密钥
     */
    public abstract void releaseKeyInMemory();

    /**
     * 函数功能 加密-高安 <br>
     * 函数用途 byte [] AES加密函数
     * <p>
     * 该方法使用新版本算法方案
     * </p>
     *
     * @param plain 待加密内容
     * @param keyType 密钥类型
     * @param keyName 工作密钥名字，是域变量保存时取的名字；
     * @return byte [] 加密后数据
     */
    public abstract byte[] encryptV2(byte[] plain, KeyType keyType, String keyName) throws CipherException;

    /**
     * 函数功能 加密-高安<br>
     * 函数用途 char [] AES加密函数
     * <p>
     * 该方法使用新版本算法方案
     * </p>
     *
     * @param plain 待加密密码
     * @param keyType 密钥类型
     * @param keyName 工作密钥名字，是域变量保存时取的名字；
     * @return char [] 加密后密码
     */
    public abstract char[] encryptV2(char[] plain, KeyType keyType, String keyName) throws CipherException;

    /**
     * 函数功能 加密-高安 <br>
     * 函数用途 byte [] AES加密函数
     * <p>
     * 该方法使用新版本算法方案
     * </p>
     *
     * @param plain 待加密内容
     * @param keyType 密钥类型
     * @param keyMode 密钥模式
     * @param keyName 工作密钥名字，是域变量保存时取的名字
     * @param domain 域名字
     * @return byte [] 加密后数据
     */
    public abstract byte[] encryptRemoteV2(byte[] plain, KeyType keyType, KeyMode keyMode, String keyName, String domain)
        throws CipherException;

    /**
     * 函数功能 加密-高安 <br>
     * 函数用途 char [] AES加密函数
     * <p>
     * 该方法使用新版本算法方案
     * </p>
     *
     * @param plain 待加密内容
     * @param keyType 密钥类型
     * @param keyMode 密钥模式
     * @param keyName 工作密钥名字，是域变量保存时取的名字
     * @param domain 域名字
     * @return char[] 加密后数据
     */
    public abstract char[] encryptRemoteV2(char[] plain, KeyType keyType, KeyMode keyMode, String keyName
        , String domain) throws CipherException;

    /**
     * 函数功能 重加密-高安<br>
     * 函数用途 byte[] 重加密
     * <p>
     * 该方法使用新版本算法方案
     * </p>
     *
     * @param encrypted 待重加密内容
     * @param keyType 密钥类型
     * @param keyName 工作密钥名字，是域变量保存时取的名字；
     * @return byte[] 加密后数据
     */
    public abstract byte[] reEncryptV2(byte[] encrypted, KeyType keyType, String keyName) throws CipherException;

    /**
     * 函数功能 重加密-高安<br>
     * 函数用途 char [] 重加密密码函数
     * <p>
     * 该方法使用新版本算法方案
     * </p>
     *
     * @param encrypted 待加密密码
     * @param keyType 密钥类型
     * @param keyName 工作密钥名字，是域变量保存时取的名字；
     * @return char[] 加密后密码
     */
    public abstract char[] reEncryptV2(char[] encrypted, KeyType keyType, String keyName) throws CipherException;

    /**
     * 函数功能 解密函数<br>
     * 函数用途 byte[] 解密函数
     * <p>
     * 该方法使用新版本算法方案
     * </p>
     *
     * @param encrypted 待解密内容
     * @param keyType 密钥类型
     * @param keyName 工作密钥名字，是域变量保存时取的名字；
     * @return byte[] 解密后数据
     */
    public abstract byte[] decryptV2(byte[] encrypted, KeyType keyType, String keyName) throws CipherException;

    /**
     * 函数功能 解密函数<br>
     * 函数用途 char [] 解密函数
     * <p>
     * 该方法使用新版本算法方案
     * </p>
     *
     * @param encrypted 待解密密码
     * @param keyType 密钥类型
     * @param keyName 工作密钥名字，是域变量保存时取的名字；
     * @return char[] 解密后密码
     */
    public abstract char[] decryptV2(char[] encrypted, KeyType keyType, String keyName) throws CipherException;

    /**
     * 函数功能 使用HMAC算法计算数据校验码<br>
     * 函数用途 该方法使用新版本算法方案 <br>
     *
     * @param plain 明文
     * @param keyName 密钥名称
     * @return byte[] 数据校验码
     * @throws CipherException Cipher异常
     */
    public abstract byte[] hmacByteV2(char[] plain, String keyName) throws CipherException;

    /**
     * 函数功能 使用HMAC算法计算数据校验码，并与传入的校验码相比较<br>
     * 函数用途 该方法使用新版本算法方案 <br>
     *
     * @param hmac 数据校验码
     * @param plain 明文
     * @param keyName 密钥名称
     * @return 校验是否相等
     * @throws CipherException Cipher异常
     */
    public abstract boolean hmacVerifyV2(byte[] hmac, char[] plain, String keyName) throws CipherException;

    /**
     * 函数功能 使用HMAC算法计算数据校验码，并与传入的校验码相比较<br>
     * 函数用途 该方法使用新版本算法方案 <br>
     *
     * @param hmac 数据校验码
     * @param plain 明文
     * @param keyName 密钥名称
     * @return 校验是否相等
     * @throws CipherException Cipher异常
     */
    public abstract boolean hmacVerifyV2(char[] hmac, char[] plain, String keyName) throws CipherException;


    /**
     * 函数功能 使用HMAC算法计算数据校验码<br>
     * 函数用途 该方法使用新版本算法方案 <br>
     * 数据校验用于校验数据的完整性
     *
     * @param plain 明文
     * @param keyName 密钥名称
     * @return 数据校验码
     * @throws CipherException Cipher异常
     */
    public abstract char[] hmacCharV2(char[] plain, String keyName) throws CipherException;
}
