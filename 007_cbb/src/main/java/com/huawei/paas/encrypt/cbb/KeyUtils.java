package com.huawei.paas.encrypt.cbb;

import com.huawei.paas.encrypt.cbb.impl.KeyUtilsImpl;

import java.io.File;

/**
 * 密钥管理工具类，提供加密、解密、加密文件、解密文件、加密配置项密钥方法接口
 */
public final class KeyUtils {
    /**
     * 初始化密钥
     * @throws Exception 异常
     */
    public static void init() throws Exception {
        KeyUtilsImpl.init();
    }

    /**
     * 加密字符串
     * @param encryptStr 加密字符串
     * @return 加密后的字符串
     */
    public static String encrypt(String encryptStr) {
        // A null string fails here with a NullPointerException; the result is a new String built
        // from the char array the implementation returns.
        return String.copyValueOf(KeyUtilsImpl.encrypt(encryptStr.toCharArray()));
    }

    /**
     * 加密字符数组
     * @param encryptChar 加密字符数组
     * @return 加密后的字符数组
     */
    public static char[] encrypt(char[] encryptChar) {
        // The caller's array is passed on as it is, so no String copy of the plain text is made on
        // this path.
        return KeyUtilsImpl.encrypt(encryptChar);
    }

    /**
     * 加密字节数组
     * @param encryptByte 加密字节数组
     * @return 加密后的字节数组
     */
    public static byte[] encrypt(byte[] encryptByte) {
        return KeyUtilsImpl.encrypt(encryptByte);
    }

    /**
     * 解密字符串
     * @param decryptStr 解密字符串
     * @return 解密后的字符串
     */
    public static String decrypt(String decryptStr) {
        // A null string fails here with a NullPointerException before decryption starts; the
        // result is rebuilt as a new String.
        return String.copyValueOf(KeyUtilsImpl.decrypt(decryptStr.toCharArray()));
    }

    /**
     * 解密字符数组
     * @param decryptStr 解密字符数组
     * @return 解密后的字符数组
     */
    public static char[] decrypt(char[] decryptStr) {
        return KeyUtilsImpl.decrypt(decryptStr);
    }

    /**
     * 解密字节数组
     * @param decryptStr 解密字节数组
     * @return 解密后的字节数组
     */
    public static byte[] decrypt(byte[] decryptStr) {
        return KeyUtilsImpl.decrypt(decryptStr);
    }

    /**
     * 加密文件
     * @param file 待加密文件
     * @return 加密后的文件
     */
    public static  File encryptFile(File file) {
        return KeyUtilsImpl.encryptFile(file);
    }

    /**
     * 解密文件
     * @param file 待解密的文件
     * @return 解密文件
     */
    public static  File decryptFile(File file) {
        return KeyUtilsImpl.decryptFile(file);
    }

    /**
     * 加密密钥并写入文件
     * @param fileName 文件名称
     * @param key 加密密钥
     * @return true 成功, false 失败
     * @throws Exception 异常信息
     */
    public static boolean encryptKeyToFile(String fileName, String key) throws Exception {
        return KeyUtilsImpl.encryptKeyToFile(fileName, key);
    }

    /**
     * 从文件解密密钥
     * @param fileName 文件名称
     * @return 解密密钥
     * @throws Exception 异常信息
     */
    public static String decryptKeyFromFile(String fileName) throws Exception {
        return KeyUtilsImpl.decryptKeyFromFile(fileName);
    }
}
