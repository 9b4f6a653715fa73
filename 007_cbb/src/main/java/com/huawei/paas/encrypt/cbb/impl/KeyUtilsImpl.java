/*
 * Encrypts and decrypts keys, char and byte arrays and whole files with a root key file and a work
 * key file, which MaterialNameManager supplies and CipherManager uses. init has KeyManager find
 * and check the root, work and two ksf paths, and rethrows any failure. The file-based key pair
 * keeps an optional "OBF:" prefix outside the cipher: the prefix is stripped, the rest goes
 * through KeyUtils, and the prefix is put back. The array methods return null instead of throwing
 * when the cipher fails, and the file methods then write no output and return null.
 */
package com.huawei.paas.encrypt.cbb.impl;

import com.huawei.paas.encrypt.cbb.CipherManager;
import com.huawei.paas.encrypt.cbb.Constants;
import com.huawei.paas.encrypt.cbb.KeyException;
import com.huawei.paas.encrypt.cbb.KeyManager;
import com.huawei.paas.encrypt.cbb.KeyUtils;
import com.huawei.paas.encrypt.cbb.MaterialNameManager;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 密钥工具实现类
 * 
 */
public final class KeyUtilsImpl {
    private static final Logger LOG = LogManager.getLogger(KeyUtilsImpl.class);

    /**
     * Marker kept in plain text around enciphered keys; its length of four is why substring(4) is
     * used below.
     */
    private static final String OBF = "OBF:";

    /**
     * 初始化：检查根密钥、工作密钥及ksf文件路径
     */
    public static void init() throws KeyException
    {
        // Each of the four constants is resolved to a path by KeyManager before the paths are
        // checked in pairs.
        final String rootKeyPath = KeyManager.findPathByName(Constants.ROOT_FILE);

        final String workKeyPath = KeyManager.findPathByName(Constants.WORK_FILE);

        final String basePath = KeyManager.findPathByName(Constants.BASE_KSF_FILE);

        final String workKsfPath = KeyManager.findPathByName(Constants.WORK_KSF_FILE);

        // The root and work key paths are checked as one pair, then the two ksf paths. A failure
        // is logged and thrown on to the caller.
        try
        {
            KeyManager.checkPath(rootKeyPath, workKeyPath);
            KeyManager.checkPath(basePath, workKsfPath);
        }
        catch (Exception e)
        {
            // The same exception is rethrown after logging, so the caller sees the original
            // failure type.
            LOG.info("KeyUtilsImpl init error, error message: {}", e);
            throw e;
        }

    }

    /**
     * 加密字符串并将加密后的字符串保存在用户指定file文件中
     * 
     * @param fileName
     *            保存加密后的key字符串文件名
     * @param key
     *            待加密的key字符串
     * @throws Exception
     *             加密异常信息
     */
    public static boolean encryptKeyToFile(final String fileName, final String key) throws Exception
    {

        if (null == fileName || 0 == fileName.length() || null == key || 0 == key.length())
        {
            LOG.info("save encrypted string to a file fail, error message : the method parameter is empty");
        }

        // Records whether the "OBF:" prefix was present, so that the stored string can be given
        // the prefix back after encryption.
        boolean flag = false;
        String tempKey = null;

        if (null == key)
        {
            LOG.info("the key is empty");
            return false;
        }

        if (key.startsWith(OBF))
        {
            // Example: "OBF:secret" becomes "secret", which is encrypted, and the value "OBF:"
            // plus the ciphertext is what gets written.
            tempKey = key.substring(4);
            flag = true;
        }
        else
        {
            tempKey = key;
        }

        final String keyStr = flag ? OBF + KeyUtils.encrypt(tempKey) : KeyUtils.encrypt(tempKey);
        // The result comes from createKeyFile, so a write failure there decides the returned
        // boolean.
        return KeyManager.createKeyFile(fileName, keyStr);
    }

    /**
     * 从fileName指定的文件中读取加密的key字符串,并将解密后的密钥返回
     * 
     * @param fileName
     *            加密的key字符串文件名
     * @return 解密后的key
     * @throws Exception
     *             解密异常信息
     */
    public static String decryptKeyFromFile(final String fileName) throws Exception
    {

        if (null == fileName || 0 == fileName.length())
        {
            throw new IllegalArgumentException(
                    "read the encrypted string from a file fail, error message : the method parameter is empty");
        }
        boolean flag = false;
        // Whatever readKeyFile returns is checked for null or empty before any decryption, and
        // either case raises IllegalArgumentException.
        String tempKey = KeyManager.readKeyFile(fileName);
        final String keyStr;

        if (null == tempKey || 0 == tempKey.length())
        {
            throw new IllegalArgumentException(
                    "read the encrypted string from a file fail, error message : read key is empty");
        }

        if (tempKey.startsWith(OBF))
        {
            // The prefix is removed before decryption and added again afterwards. For example, a
            // stored "OBF:xyz" decrypts "xyz" and returns "OBF:" plus the plain text.
            tempKey = tempKey.substring(4);
            flag = true;
        }

        keyStr = flag ? OBF + KeyUtils.decrypt(tempKey) : KeyUtils.decrypt(tempKey);
        return keyStr;
    }

    /**
     * 加密字符数组
     * 
     * @param encryptStr
     *            待加密字符串
     * @return 加密后的字符串
     */
    public static char[] encrypt(final char[] encryptStr)
    {

        if (null == encryptStr || 0 == encryptStr.length)
        {
            LOG.info("KeyUtilsImpl encrypt error, error message: the method parameter is empty");
        }

        File rootKeyFile = null;
        File workKeyFile = null;
        char[] encryptKeyStr = null;

        try
        {
            // Index 0 is the root key file and index 1 is the work key file. The cipher call takes
            // them in that same order.
            File[] files = MaterialNameManager.getRootAndWorkFile();
            rootKeyFile = files[0];
            workKeyFile = files[1];

            // Readability is checked before the CipherManager instance is fetched, so an
            // unreadable key file returns null without attempting encryption.
            if (!rootKeyFile.canRead())
            {
                LOG.info("KeyUtilsImpl encrypt error, error message: no right read rootkey file ");
                return null;
            }
            if (!workKeyFile.canRead())
            {
                LOG.info("KeyUtilsImpl encrypt error, error message: no right read workKeyFile file ");
                return null;
            }

            final CipherManager cipherManager = CipherManager.getInstance();
            encryptKeyStr = cipherManager.encrypt(encryptStr, rootKeyFile, workKeyFile);
        }

        catch (Exception e)
        {
            // Every exception stops here, so callers get null rather than an exception and must
            // treat null as failure.
            LOG.error(" KeyUtilsImpl encrypt error, error message: " + e);

        }

        // Stays null unless the cipher call completed.
        return encryptKeyStr;

    }

    /**
     * 加密byte数组
     * 
     * @param encryptStr
     *            待加密的字节数组
     * @return 加密后的字节数组
     */
    public static byte[] encrypt(final byte[] encryptStr)
    {
        if (null == encryptStr || 0 == encryptStr.length)
        {
            LOG.info("KeyUtilsImpl encrypt error, error message: the method parameter is empty");
        }

        File rootKeyFile = null;
        File workKeyFile = null;
        byte[] encryptKeyStr = null;

        try
        {
            // Same root/work order as the char[] overload. The result must be passed to the cipher
            // in that order.
            File[] files = MaterialNameManager.getRootAndWorkFile();
            rootKeyFile = files[0];
            workKeyFile = files[1];

            // Unreadable key files end the call with null before the cipher is used.
            if (!rootKeyFile.canRead())
            {
                LOG.info("KeyUtilsImpl encrypt error, error message: no right read rootkey file");
                return null;
            }

            if (!workKeyFile.canRead())
            {
                LOG.info("KeyUtilsImpl encrypt error, error message: no right read workKeyFile file");
                return null;
            }

            final CipherManager cipherManager = CipherManager.getInstance();
            encryptKeyStr = cipherManager.encrypt(encryptStr, rootKeyFile, workKeyFile);
        }

        catch (Exception e)
        {
            // The exception is logged and swallowed, and the null initial value is returned.
            LOG.error("KeyUtilsImpl encrypt error, error message: " + e);
        }

        return encryptKeyStr;

    }

    /**
     * 解密字符数组
     * 
     * @param decryptStr
     *            待解密字符串
     * @return 解密后的字符串
     */
    public static char[] decrypt(final char[] decryptStr)
    {
        if (null == decryptStr || 0 == decryptStr.length)
        {
            LOG.info("KeyUtilsImpl decrypt error, error message: the method parameter is empty");
        }

        File rootKeyFile = null;
        File workKeyFile = null;
        char[] decryptKeyStr = null;

        try
        {
            // Unlike encryption, no readability check is made here, so an unreadable key file
            // fails inside the cipher call and is caught below, giving null.
            File[] files = MaterialNameManager.getRootAndWorkFile();
            rootKeyFile = files[0];
            workKeyFile = files[1];

            final CipherManager cipherManager = CipherManager.getInstance();
            decryptKeyStr = cipherManager.decrypt(decryptStr, rootKeyFile, workKeyFile);
        }
        catch (Exception ex)
        {
            // The failure is logged at info level only, and null is returned to the caller.
            LOG.info("KeyUtilsImpl decrypt error, error message: {}", ex);
        }

        return decryptKeyStr;

    }

    /**
     * 解密byte数组
     * 
     * @param decryptStr
     *            待解密的字节数组
     * @return 解密后的字节数组
     */
    public static byte[] decrypt(final byte[] decryptStr)
    {
        if (null == decryptStr || 0 == decryptStr.length)
        {
            LOG.info("KeyUtilsImpl decrypt error, error message: the method parameter is empty");
        }

        File rootKeyFile = null;
        File workKeyFile = null;
        byte[] decryptKeyStr = null;

        try
        {
            // Files are taken in root-then-work order to match the CipherManager decrypt
            // signature.
            File[] files = MaterialNameManager.getRootAndWorkFile();
            rootKeyFile = files[0];
            workKeyFile = files[1];

            final CipherManager cipherManager = CipherManager.getInstance();
            decryptKeyStr = cipherManager.decrypt(decryptStr, rootKeyFile, workKeyFile);
        }
        catch (Exception e)
        {
            // Any cipher failure is caught here and turned into a null result.
            LOG.info("KeyUtilsImpl decrypt error, error message: {}", e);
        }

        return decryptKeyStr;

    }

    /**
     * 加密文件：文件内容按encrypt(byte[])加密后写入同目录下的新文件（原文件名加".enc"）
     * 
     * @param file
     *            待加密文件
     * @return 加密后的文件，失败时为null
     */
    public static File encryptFile(final File file)
    {
        try
        {
            // The whole file is read into memory. If encrypt returns null, writeBeside creates no
            // file and null is returned.
            return writeBeside(file, encrypt(FileUtils.readFileToByteArray(file)), ".enc");
        }
        catch (IOException e)
        {
            // A read or write IOException is logged and reported as null, the same result as a
            // cipher failure.
            LOG.info("KeyUtilsImpl encryptFile error, error message: {}", e);
            return null;
        }
    }

    /**
     * 解密文件：文件内容按decrypt(byte[])解密后写入同目录下的新文件（原文件名加".dec"）
     * 
     * @param file
     *            待解密文件
     * @return 解密后的文件，失败时为null
     */
    public static File decryptFile(final File file)
    {
        try
        {
            // Same path as encryptFile but through decrypt(byte[]), with output written to a
            // ".dec" sibling.
            return writeBeside(file, decrypt(FileUtils.readFileToByteArray(file)), ".dec");
        }
        catch (IOException e)
        {
            LOG.info("KeyUtilsImpl decryptFile error, error message: {}", e);
            return null;
        }
    }

    private static File writeBeside(final File file, final byte[] content, final String suffix) throws IOException
    {
        // A null cipher result means the operation failed. Nothing is written, so no empty output
        // file is left behind.
        if (null == content)
        {
            return null;
        }
        // The suffix is appended to the full path. For example, "data/key.bin" becomes
        // "data/key.bin.enc" in the same directory.
        final File target = new File(file.getPath() + suffix);
        // commons-io overwrites an existing target file rather than appending to it.
        FileUtils.writeByteArrayToFile(target, content);
        return target;
    }
}
