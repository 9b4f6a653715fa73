package com.huawei.paas.encrypt.cbb;

import com.huawei.paas.encrypt.cbb.impl.KeyManagerImpl;

import java.io.File;
import java.nio.file.Path;
import java.security.Key;

/**
 * 密钥管理<br>
 * 管理系统根密钥和工作密钥。<br>
 *
 */
public final class KeyManager {

    /**
     * constructor
     */
    private KeyManager() {
        // Private so the class cannot be instantiated. It is only a static facade.
        super();
    }

    /**
     * 函数功能 创建一个根密钥文件
     *
     * @param original 原根密钥文件,初始化时应该为null
     * @param newkey 新根密钥文件
     * @throws KeyException
     */
    public static void generateRootKey(File original, File newkey) throws KeyException {
        // Every method here delegates to KeyManagerImpl with the same arguments and adds no checks
        // of its own.
        KeyManagerImpl.generateRootKey(original, newkey);
    }

    /**
     * 函数功能 创建一个工作密钥文件
     *
     * @param rootKey 根密钥文件
     * @param original 原工作密钥文件,初始化时应该为null
     * @param newkey 新工作密钥文件
     * @throws KeyException
     */
    public static void generateWorkKey(File rootKey, File original, File newkey) throws KeyException {
        // rootKey must be a root key file that already exists. InitKey creates it with
        // generateRootKey before calling this.
        KeyManagerImpl.generateWorkKey(rootKey, original, newkey);
    }

    /**
     * 函数功能 从存储介质中读出根密钥
     *
     * @param rootKey 根密钥文件
     * @param version 使用的版本
     * @return Key 密钥
     * @throws KeyException
     */
    public static Key readRootKey(File rootKey, int version) throws KeyException {
        // version picks which stored key version is read. getLatestVersion gives the current one.
        return KeyManagerImpl.readRootKey(rootKey, version);
    }

    /**
     * 函数功能 根据文件得到工作密钥<br>
     *
     * @param rootKey 根密钥文件
     * @param workKey 工作密钥文件
     * @param version 使用的版本
     * @return Key 密钥
     */
    public static Key readWorkKey(File rootKey, File workKey, int version) throws KeyException {
        return KeyManagerImpl.readWorkKey(rootKey, workKey, version);

    }

    /**
     * 函数功能 获取当前加密版本信息
     *
     * @param keyFile 根密钥文件或工作密钥文件
     * @return int 加密版本
     */
    public static int getLatestVersion(File keyFile) throws KeyException {
        return KeyManagerImpl.getLatestVersion(keyFile);
    }

    /**
     * 函数功能 根据关键字信息获得路径
     *
     * @param propertiesName 关键字
     * @return 文件路径
     */
    public static String findPathByName(String propertiesName) {
        // Turns a file name constant such as Constants.ROOT_FILE into a full path.
        return KeyManagerImpl.findPathByName(propertiesName);
    }

    /**
     * 函数功能 检查根密钥文件路径和工作密钥文件路径
     *
     * @param rootKeyPath 根密钥文件路径
     * @param workKeyPath 工作密钥文件路径
     */
    public static void checkPath(String rootKeyPath, String workKeyPath) throws KeyException {
        // Used before keys are written or deleted, so a rejected path stops the work early.
        KeyManagerImpl.checkPath(rootKeyPath, workKeyPath);

    }

    /**
     * <p>
     * 检查 CharSequence 是否为空
     * </p>
     *
     * @param cs 待检查的cs
     * @return true if an empty CharSequence 否则false
     */
    public static boolean isEmpty(CharSequence cs) {
        return KeyManagerImpl.isEmpty(cs);
    }

    /**
     * <p>
     * 检查CharSequence是否非空
     * </p>
     *
     * @param cs 比较cs
     * @return true if CharSequence is not empty
     */
    public static boolean isNotEmpty(CharSequence cs) {
        return KeyManagerImpl.isNotEmpty(cs);
    }

    /**
     * create key file
     *
     * @param path
     * @param content
     * @throws KeyException
     */
    public static boolean createKeyFile(String path, String content) throws KeyException {
        return KeyManagerImpl.createKeyFile(path,content);
    }

    /**
     * @param fileName
     * @throws KeyException
     */
    public static String readKeyFile(String fileName) throws KeyException {
        return KeyManagerImpl.readKeyFile(fileName);
    }

    /**
     * @param path 待检查的路径
     * @return true if path in secure directory; else return false.
     */
    public static boolean isInSecureDir(Path path) {
        return KeyManagerImpl.isInSecureDir(path);
    }
}
