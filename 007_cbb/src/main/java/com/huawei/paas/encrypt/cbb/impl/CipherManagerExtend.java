/*
 * Provides password hashing, encryption with keys read from key files, and encryption, HMAC and
 * verification through a shared CryptoAPIEx (kmcApi), all behind the CipherManager API. The
 * password path salts and hashes with PBKDF2 and prefixes a 4-byte hash version. The file path
 * reads a root or work key, AES-CBC encrypts, and prefixes a 4-byte format version and a 4-byte
 * key sequence. The V2 methods pick a path from the environment mode: in CLOUDSOP mode they fall
 * back to the file and hash paths, otherwise they call kmcApi under the read side of the public
 * LOCK after initKmc has set it. Decryption and verification inspect the leading version of the
 * input to choose between the file envelope and the kmcApi format.
 */
package com.huawei.paas.encrypt.cbb.impl;

import com.huawei.kmc.common.AppException;
import com.huawei.kmc.crypt.CryptoAPIEx;
import com.huawei.paas.encrypt.cbb.CipherException;
import com.huawei.paas.encrypt.cbb.CipherManager;
import com.huawei.paas.encrypt.cbb.CipherUtil;
import com.huawei.paas.encrypt.cbb.CommonUtil;
import com.huawei.paas.encrypt.cbb.EncryptType;
import com.huawei.paas.encrypt.cbb.KeyException;
import com.huawei.paas.encrypt.cbb.KeyManager;
import com.huawei.paas.encrypt.cbb.KeyMode;
import com.huawei.paas.encrypt.cbb.KeyType;
import com.huawei.paas.encrypt.cbb.MaterialNameManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Overrides the CipherManager operations; it declares no instance fields, so every instance shares
 * the static key-home, singleton and lock state below.
 */
public class CipherManagerExtend extends CipherManager {

    private static final Logger LOGGER = LogManager.getLogger(CipherManagerExtend.class);

    /**
     * Format version written as the first four bytes of every file-key envelope; decrypt rejects
     * any other value through checkVersionMatch.
     */
    private static final byte[] VERSION = new byte[] { 0, 0, 0, 1 };

    /**
     * Marks hashes made with PBKDF2WithHmacSHA1; matchPasswordByte still accepts it, but nothing
     * here writes it.
     */
    private static final byte[] HASH_VERSION1 = new byte[] { 0, 0, 0, 1 };

    /**
     * Written by encodePasswordByte, and selects PBKDF2WithHmacSHA256 when matchPasswordByte
     * recomputes the hash.
     */
    private static final byte[] HASH_VERSION2 = new byte[] { 0, 0, 0, 2 };

    /**
     * Text prefixes that the char decryptV2 and hmacVerifyV2 overloads compare against the start
     * of their input to send it to the local envelope or hash path instead of kmcApi.
     */
    private static final String CLOUDSOP_VERSION1 = "00000001";

    private static final String CLOUDSOP_VERSION2 = "00000002";

    /**
     * Salt length in bytes, so a stored hash has a 4 + 16 = 20 byte header and must be longer than
     * 20 bytes to hold any hash.
     */
    private static final int SALTLEN = 16;

    /**
     * Resolved once at class load. The per-call helpers below read DefaultEnvUtil.getRootKeyHome
     * again, while rootKey keeps this first value.
     */
    private static final String CIPHER_ROOT = DefaultEnvUtil.getRootKeyHome();

    /**
     * Directory that decryptV2 searches to decide whether a local key file exists for the key
     * name.
     */
    private static File rootKey = new File(CIPHER_ROOT);

    /**
     * Lazily created singleton. It is volatile so the double-checked creation in
     * getCryptoAPIExInstance publishes a fully built object to other threads.
     */
    private static volatile CryptoAPIEx instance = null;

    /**
     * Shared by all instances. It is set by initKmc to the singleton or by setKmcApiInstance, and
     * read by every kmcApi call here without a null check.
     */
    private static CryptoAPIEx kmcApi;

    /**
     * Public, so other code can take the write lock. Every kmcApi call in this class holds the
     * read lock, so such calls may run together but none overlaps a write-lock holder.
     */
    public static final ReadWriteLock LOCK = new ReentrantReadWriteLock();

    /**
     * Compared case-insensitively in chooseHmacByCipherType to pick hmacV2 over hmac.
     */
    private static final String GUOMI_CIPHER_TYPE = "SMCompatible";

    /**
     * 根据口令生成哈希值
     *
     * @param text 口令
     * @return 哈希值
     */
    @Override
    public byte[] encodePasswordByte(char[] text) throws CipherException {
        if(text == null || text.length == 0) {
            throw new CipherException("empty input.");
        }

        try {
            // A fresh 16-byte random salt is drawn on every call, so hashing the same password
            // twice gives different bytes. matchPasswordByte recovers the salt from the stored
            // value.
            byte[] salt = KeyManagerUtil.generatSecureRandom(SALTLEN);
            byte[] hash = PBKDF2WithHmacSHA256.passwordHash(text, salt);

            // Layout is version(4) | salt(16) | hash. For example, a 32-byte hash yields a 52-byte
            // result with the hash at offset 20.
            byte[] result = new byte[HASH_VERSION2.length + salt.length + hash.length];
            System.arraycopy(HASH_VERSION2, 0, result, 0, HASH_VERSION2.length);
            System.arraycopy(salt, 0, result, HASH_VERSION2.length, salt.length);
            System.arraycopy(hash, 0, result, HASH_VERSION2.length + salt.length, hash.length);
            return result;
        } catch (KeyException e) {
            // KeyException from salt generation or hashing is rethrown as CipherException carrying
            // only its message.
            throw new CipherException(e.getMessage());
        }
    }

    /**
     * 口令匹配哈希值
     *
     * @param encrypted 哈希值
     * @param text 口令
     * @return boolean
     */
    @Override
    public boolean matchPasswordByte(byte[] encrypted, char[] text) throws CipherException {
        // The password is checked first, so an empty password is reported even when the stored
        // hash is also malformed.
        if(text == null || text.length == 0) {
            throw new CipherException("empty plain input.");
        }
        // 长度不超过哈希版本与盐值之和，认为不是加密后的口令
        if(encrypted == null || encrypted.length <= SALTLEN + HASH_VERSION2.length) {
            throw new CipherException("encrypted not valid.");
        }

        try {
            byte[] textEncrypted;

            // Splits the stored value at fixed offsets: bytes 0-3 version, 4-19 salt, the rest
            // hash. A 52-byte input, for example, leaves a 32-byte hash.
            byte[] salt = new byte[SALTLEN];
            byte[] version = new byte[HASH_VERSION2.length];
            byte[] hash = new byte[encrypted.length - SALTLEN - HASH_VERSION2.length];

            System.arraycopy(encrypted, 0, version, 0, HASH_VERSION2.length);
            System.arraycopy(encrypted, HASH_VERSION2.length, salt, 0, SALTLEN);
            System.arraycopy(encrypted, HASH_VERSION2.length + SALTLEN, hash, 0, hash.length);

            // The hash is recomputed with the algorithm its version names, so values written under
            // either version still verify. An unknown version returns false instead of throwing.
            if(Arrays.equals(version, HASH_VERSION2)) {
                textEncrypted = PBKDF2WithHmacSHA256.passwordHash(text, salt);
            } else if(Arrays.equals(version, HASH_VERSION1)) {
                textEncrypted = PBKDF2WithHmacSHA1.passwordHash(text, salt);
            } else {
                return false;
            }

            // 比较口令哈希
            return Arrays.equals(hash, textEncrypted);
        } catch (KeyException e) {
            throw new CipherException(e.getMessage());
        }
    }

    /**
     * 根据口令生成哈希值
     *
     * @param text 口令
     * @return 哈希值
     */
    @Override
    public char[] encodePasswordChar(char[] text) throws CipherException {
        // Produces the same salted hash as encodePasswordByte, returned as text through
        // CipherUtil.encodeEncryptedText.
        byte[] encryptedBytes = encodePasswordByte(text);
        return CipherUtil.encodeEncryptedText(encryptedBytes);
    }

    /**
     * 口令匹配哈希值
     *
     * @param encrypted 哈希值
     * @param text 口令
     * @return boolean
     */
    @Override
    public boolean matchPasswordChar(char[] encrypted, char[] text) throws CipherException {
        // 口令不能为空
        if(text == null || text.length == 0) {
            throw new CipherException("empty plain input.");
        }
        // 长度不超过盐值长度，认为不是加密后的口令
        if(encrypted == null || encrypted.length <= SALTLEN) {
            throw new CipherException("empty encrypted input.");
        }

        // The length check above applies to the text form before decoding. matchPasswordByte then
        // applies its own 20-byte minimum to the decoded bytes.
        byte[] encryptedBytes = CipherUtil.decodeEncryptedText(encrypted);
        return matchPasswordByte(encryptedBytes, text);
    }

    /**
     * 用于加密用户配置的各密码，按密钥类型选择密钥
     *
     * @param plain 待加密byte
     * @return 加密后的byte
     */
    @Override
    public byte[] encrypt(byte[] plain, KeyType type, String keyName) throws CipherException {
        // ROOT encrypts with the named key file alone. SHARE uses the named file in the root-key
        // directory together with the base file. Any other type, including null, uses a named file
        // from the work-key directory together with the base file.
        if (type == KeyType.ROOT) {
            return encryptByRootKey(plain, keyName);
        } else if (type == KeyType.SHARE) {
            return encryptByShareKey(plain, keyName);
        } else {
            return encryptByAppKey(plain, keyName);
        }
    }

    private byte[] encryptByRootKey(byte[] plain, String keyName) throws CipherException {
        // The directory is read from DefaultEnvUtil on every call, unlike the rootKey field, which
        // is fixed at class load.
        File dir = FileUtils.getFile(DefaultEnvUtil.getRootKeyHome());
        File rootFile = MaterialNameManager.getKeyFileByName(dir, keyName);
        return encrypt(plain, rootFile);
    }

    private byte[] encryptByShareKey(byte[] plain, String keyName) throws CipherException {
        File dir = FileUtils.getFile(DefaultEnvUtil.getRootKeyHome());
        // The share key file sits beside the base file in the root-key directory. Both go to the
        // two-file encrypt, which reads the share key through KeyManager.readWorkKey with the base
        // file as root.
        File rootFile = MaterialNameManager.getBaseFile(dir);
        File shareFile = MaterialNameManager.getKeyFileByName(dir, keyName);
        return encrypt(plain, rootFile, shareFile);
    }

    private byte[] encryptByAppKey(byte[] plain, String keyName) throws CipherException {
        File dir = FileUtils.getFile(DefaultEnvUtil.getRootKeyHome());
        File rootFile = MaterialNameManager.getBaseFile(dir);

        // Unlike SHARE, the named key file comes from the work-key home, while the base file still
        // comes from the root-key home.
        File appdir = FileUtils.getFile(DefaultEnvUtil.getWorkKeyHome());
        File appFile = MaterialNameManager.getKeyFileByName(appdir, keyName);

        return encrypt(plain, rootFile, appFile);
    }

    /**
     * 用于加密用户配置的各密码，按密钥类型选择密钥
     *
     * @param plain 待加密字符串
     * @return 加密后的字符串
     */
    @Override
    public char[] encrypt(char[] plain, KeyType type, String keyName) throws CipherException {
        // 口令不能为空
        if(plain == null || plain.length == 0) {
            throw new CipherException("empty plain. ");
        }

        // The chars are turned into bytes and encrypted by key type. The temporary plaintext bytes
        // are cleared before the binary envelope is encoded as text.
        byte[] plainBytes = CipherUtil.encodeNoPadding(plain);
        byte[] encryptedBytes = encrypt(plainBytes, type, keyName);
        CipherUtil.clearArray(plainBytes);
        return CipherUtil.encodeEncryptedText(encryptedBytes);
    }

    /**
     * 用于解密用户配置的各密码
     *
     * @param encrypted 待解密byte
     * @return 解密后的byte
     */
    @Override
    public byte[] decrypt(byte[] encrypted, KeyType type, String keyName) throws CipherException {
        // Mirrors encrypt's dispatch, so a value decrypts only with the same KeyType and keyName
        // that encrypted it.
        if (type == KeyType.ROOT) {
            return decryptByRootKey(encrypted, keyName);
        } else if (type == KeyType.SHARE) {
            return decryptByShareKey(encrypted, keyName);
        } else {
            return decryptByAppKey(encrypted, keyName);
        }
    }

    private byte[] decryptByRootKey(byte[] encrypted, String keyName) throws CipherException {
        File dir = FileUtils.getFile(DefaultEnvUtil.getRootKeyHome());
        File rootFile = MaterialNameManager.getKeyFileByName(dir, keyName);
        return decrypt(encrypted, rootFile);
    }

    private byte[] decryptByShareKey(byte[] plain, String keyName) throws CipherException {
        // Resolves the same two files as encryptByShareKey: the base file plus the named file in
        // the root-key directory.
        File dir = FileUtils.getFile(DefaultEnvUtil.getRootKeyHome());
        File rootFile = MaterialNameManager.getBaseFile(dir);
        File shareFile = MaterialNameManager.getKeyFileByName(dir, keyName);
        return decrypt(plain, rootFile, shareFile);
    }

    private byte[] decryptByAppKey(byte[] encrypted, String keyName) throws CipherException {
        // Resolves the same two files as encryptByAppKey: the base file from the root-key home and
        // the named file from the work-key home.
        File dir = FileUtils.getFile(DefaultEnvUtil.getRootKeyHome());
        File rootFile = MaterialNameManager.getBaseFile(dir);

        File appdir = FileUtils.getFile(DefaultEnvUtil.getWorkKeyHome());
        File appFile = MaterialNameManager.getKeyFileByName(appdir, keyName);

        return decrypt(encrypted, rootFile, appFile);
    }

    /**
     * 用于解密用户配置的各密码
     *
     * @param encrypted 待解密字符串
     * @return 解密后的字符串
     */
    @Override
    public char[] decrypt(char[] encrypted, KeyType type, String keyName) throws CipherException {
        if(encrypted == null || encrypted.length == 0) {
            throw new CipherException("empty plain. ");
        }

        // The text is decoded to the binary envelope and decrypted. The intermediate plaintext
        // bytes are cleared once they have been converted to chars.
        byte[] encryptedBytes = CipherUtil.decodeEncryptedText(encrypted);
        byte[] plainBytes = decrypt(encryptedBytes, type, keyName);

        char[] plain = CipherUtil.decodePlainText(plainBytes);
        CipherUtil.clearArray(plainBytes);
        return plain;
    }

    /**
     * 用于加解密配置文件
     *
     * @param plain 待加密byte
     * @return 加密后的byte
     */
    @Override
    public byte[] encrypt(byte[] plain, File rootkey) throws CipherException {
        // Input must be non-empty, and rootkey must be an existing regular file, before any key is
        // read.
        if(plain == null || plain.length == 0) {
            throw new CipherException("empty input.");
        }

        if(rootkey == null || !rootkey.isFile()) {
            throw new CipherException("rootkey not valid.");
        }

        try {
            // Always encrypts with the newest key version in the file and records that version in
            // the output. Values written before a key rotation therefore keep naming the older
            // version they need.
            int sequenceInt = KeyManager.getLatestVersion(rootkey);
            Key key = KeyManager.readRootKey(rootkey, sequenceInt);

            byte[] encrypted = AESCipherCBC.encrypt(plain, key);
            // The key is cleared right after use; it is read from the file again on each call.
            CommonUtil.clearSecret(key);

            // Envelope is VERSION(4) | key sequence(4) | AES-CBC output. For example, sequence 3
            // with 32 ciphertext bytes gives 40 bytes, with intToBytes(3) in bytes 4-7.
            byte[] result = new byte[8 + encrypted.length];
            byte[] sequenceBytes = KeyManagerUtil.intToBytes(sequenceInt);
            System.arraycopy(VERSION, 0, result, 0, 4);
            System.arraycopy(sequenceBytes, 0, result, 4, 4);
            System.arraycopy(encrypted, 0, result, 8, encrypted.length);
            return result;
        } catch (KeyException e) {
            throw new CipherException(e.getMessage());
        }
    }

    /**
     * 用于加解密配置文件
     *
     * @param plain 待加密byte
     * @return 加密后的byte
     */
    @Override
    public byte[] encrypt(byte[] plain, File rootkey, File workkey) throws CipherException {
        // 口令不能为空
        if(plain == null || plain.length == 0) {
            throw new CipherException("empty input.");
        }

        if(rootkey == null || !rootkey.isFile()) {
            throw new CipherException("rootkey not valid.");
        }

        if(workkey == null || !workkey.isFile()) {
            throw new CipherException("workkey not valid.");
        }

        try {
            // Here the newest version comes from the work key file, and readWorkKey uses rootkey
            // to obtain that version of the work key.
            int sequenceInt = KeyManager.getLatestVersion(workkey);
            Key key = KeyManager.readWorkKey(rootkey, workkey, sequenceInt);

            byte[] encrypted = AESCipherCBC.encrypt(plain, key);
            CommonUtil.clearSecret(key);

            // Uses the same 8-byte header as the single-file encrypt, so both decrypt overloads
            // parse it the same way.
            byte[] result = new byte[8 + encrypted.length];
            byte[] sequenceBytes = KeyManagerUtil.intToBytes(sequenceInt);
            System.arraycopy(VERSION, 0, result, 0, 4);
            System.arraycopy(sequenceBytes, 0, result, 4, 4);
            System.arraycopy(encrypted, 0, result, 8, encrypted.length);
            return result;
        } catch (KeyException e) {
            throw new CipherException(e.getMessage());
        }
    }

    /**
     * 用于加解密配置文件
     *
     * @param plain 待加密字符串
     * @return 加密后的字符串
     */
    @Override
    public char[] encrypt(char[] plain, File rootkey) throws CipherException {
        // 口令不能为空
        if(plain == null || plain.length == 0) {
            throw new CipherException("empty plain. ");
        }

        // The plaintext bytes are cleared after encryption, and the envelope is returned as
        // encoded text.
        byte[] plainBytes = CipherUtil.encodeNoPadding(plain);
        byte[] encryptedBytes = encrypt(plainBytes, rootkey);
        CipherUtil.clearArray(plainBytes);
        return CipherUtil.encodeEncryptedText(encryptedBytes);
    }

    /**
     * 用于加解密配置文件
     *
     * @param plain 待加密字符串
     * @return 加密后的字符串
     */
    @Override
    public char[] encrypt(char[] plain, File rootkey, File workkey) throws CipherException {
        // 口令不能为空
        if(plain == null || plain.length == 0) {
            throw new CipherException("empty plain. ");
        }

        // Same as the single-file char wrapper, but it goes through the root-plus-work-key
        // encrypt.
        byte[] plainBytes = CipherUtil.encodeNoPadding(plain);
        byte[] encryptedBytes = encrypt(plainBytes, rootkey, workkey);
        CipherUtil.clearArray(plainBytes);
        return CipherUtil.encodeEncryptedText(encryptedBytes);
    }

    /**
     * 用于解密配置文件内容
     *
     * @param encrypted 待解密byte
     * @return 解密后的byte
     */
    @Override
    public byte[] decrypt(byte[] encrypted, File rootkey) throws CipherException {
        // Eight bytes is the header minimum. Exactly 8 bytes passes this check and leaves an empty
        // ciphertext for AESCipherCBC.decrypt.
        if(encrypted == null || encrypted.length < 8) {
            throw new CipherException("empty input.");
        }

        if(rootkey == null || !rootkey.isFile()) {
            throw new CipherException("rootkey not valid.");
        }

        try {
            // Splits the envelope: bytes 0-3 format version, 4-7 key version, the rest ciphertext.
            byte[] algversion = new byte[4];
            byte[] keyversion = new byte[4];
            byte[] encryptedtext = new byte[encrypted.length-8];
            System.arraycopy(encrypted, 0, algversion, 0, 4);
            System.arraycopy(encrypted, 4, keyversion, 0, 4);
            System.arraycopy(encrypted, 8, encryptedtext, 0, encryptedtext.length);

            // Any format version other than VERSION throws before a key is read.
            checkVersionMatch(VERSION, algversion);

            int keyversioni= KeyManagerUtil.bytesToInt(keyversion);
            // Reads the key version recorded in the envelope, not the latest one, so values
            // encrypted before a key rotation still decrypt.
            Key mapkeyvalue = KeyManager.readRootKey(rootkey, keyversioni);
            byte[] plain = AESCipherCBC.decrypt(encryptedtext, mapkeyvalue);
            CommonUtil.clearSecret(mapkeyvalue);
            return plain;
        } catch (KeyException e) {
            throw new CipherException(e.getMessage());
        }
    }

    /**
     * 用于解密配置文件内容
     *
     * @param encrypted 待解密byte
     * @return 解密后的byte
     */
    @Override
    public byte[] decrypt(byte[] encrypted, File rootkey, File workkey) throws CipherException {
        // Same checks as the single-file decrypt, and workkey must also be an existing regular
        // file.
        if(encrypted == null || encrypted.length < 8) {
            throw new CipherException("empty input.");
        }

        if(rootkey == null || !rootkey.isFile()) {
            throw new CipherException("rootkey not valid.");
        }

        if(workkey == null || !workkey.isFile()) {
            throw new CipherException("workkey not valid.");
        }

        try {
            byte[] algversion = new byte[4];
            byte[] keyversion = new byte[4];
            byte[] encryptedtext = new byte[encrypted.length-8];
            System.arraycopy(encrypted, 0, algversion, 0, 4);
            System.arraycopy(encrypted, 4, keyversion, 0, 4);
            System.arraycopy(encrypted, 8, encryptedtext, 0, encryptedtext.length);

            checkVersionMatch(VERSION, algversion);

            int keyversioni= KeyManagerUtil.bytesToInt(keyversion);
            // Reads the work key of the recorded version, obtained through rootkey, as the encrypt
            // side did.
            Key mapkey = KeyManager.readWorkKey(rootkey, workkey, keyversioni);
            byte[] result = AESCipherCBC.decrypt(encryptedtext, mapkey);
            CommonUtil.clearSecret(mapkey);
            return result;
        } catch (KeyException e) {
            throw new CipherException(e.getMessage());
        }
    }

    /**
     * 用于解密配置文件内容
     *
     * @param encrypted 待解密字符串
     * @return 解密后的字符串
     */
    @Override
    public char[] decrypt(char[] encrypted, File rootkey) throws CipherException {
        // 口令不能为空
        if(encrypted == null || encrypted.length == 0) {
            throw new CipherException("empty plain. ");
        }

        // Decodes the text form, decrypts it with the root key file, then clears the plaintext
        // bytes after conversion to chars.
        byte[] encryptedBytes = CipherUtil.decodeEncryptedText(encrypted);
        byte[] plainBytes = decrypt(encryptedBytes, rootkey);

        char[] plain = CipherUtil.decodePlainText(plainBytes);
        CipherUtil.clearArray(plainBytes);
        return plain;
    }

    /**
     * 用于解密配置文件内容
     *
     * @param encrypted 待解密字符串
     * @return 解密后的字符串
     */
    @Override
    public char[] decrypt(char[] encrypted, File rootkey, File workKey) throws CipherException {
        // 口令不能为空
        if(encrypted == null || encrypted.length == 0) {
            throw new CipherException("empty plain. ");
        }

        byte[] encryptedBytes = CipherUtil.decodeEncryptedText(encrypted);
        // Same flow as the single-file char decrypt, but it goes through the root-plus-work-key
        // decrypt.
        byte[] plainBytes = decrypt(encryptedBytes, rootkey, workKey);

        char[] plain = CipherUtil.decodePlainText(plainBytes);
        CipherUtil.clearArray(plainBytes);
        return plain;
    }

    /**
     * 检查版本是否匹配
     *
     */
    private void checkVersionMatch(byte[] v1, byte[] v2) throws CipherException {
        // Compares byte by byte. Any difference in length or in a byte throws the same "version
        // not match." error.
        if(v1.length != v2.length) {
            throw new CipherException("version not match.");
        }

        for(int i=0; i<v1.length; i++) {
            if(v1[i] != v2[i]) {
                throw new CipherException("version not match.");
            }
        }
    }

    /**
     * Keys in this class are read per call and cleared after use, so there is no cached key to
     * release.
     */
    @Override
    public void releaseKeyInMemory() {
    }

    @Override
    public byte[] encryptV2(byte[] plaintext, KeyType type, String keyName) throws CipherException {
    	// CipherUtil.checkParam validates the arguments first. In CLOUDSOP mode the call falls
    	// back to the file-key encrypt, using the key type and local key name that CipherUtil maps
    	// from the given ones.
    	CipherUtil.checkParam(plaintext, type, keyName);

    	EncryptType encryptType = getEnvironmentEncryptType();
    	if(EncryptType.CLOUDSOP.equals(encryptType)) {
            return encrypt(plaintext, CipherUtil.getKeyType(type), CipherUtil.getLocalKeyName(keyName));
    	}

        Lock readLock = LOCK.readLock();
        try {
        	// Key names containing REMOTE in any letter case, such as "myRemoteKey", are rejected.
        	// The AppException is caught below, logged and rethrown as CipherException.
        	if(keyName.toUpperCase(Locale.ENGLISH).contains("REMOTE")) {
        		 LOGGER.error("keyName is error, Please use a correct keyName");
        		 throw new AppException("keyName is error, Please use a correct keyName");
        	}

        	// 获取域编号
        	int domainId = getDomainId(keyName);

        	// 执行加密
        	try {
                // getDomainId has already run initKmc, so kmcApi is set before this read-locked
                // call.
                readLock.lock();
    			return kmcApi.encrypt(domainId, plaintext);
    		} finally {
    			readLock.unlock();
    		}
        } catch (AppException ex) {
        	// Logs only the plaintext length, never its content.
        	LOGGER.error("CipherManager.encryptV2 len={}, KeyType={}, keyName={}, AppException={}",
        			plaintext.length, type, keyName, ex.getMessage());
    		throw new CipherException(ex.getMessage());
    	}
    }

    @Override
    public char[] encryptV2(char[] plaintext, KeyType type, String keyName) throws CipherException {
    	// Follows the same routing and REMOTE check as the byte overload.
    	CipherUtil.checkParam(plaintext, type, keyName);
    	EncryptType encryptType = getEnvironmentEncryptType();

    	if(EncryptType.CLOUDSOP.equals(encryptType)) {
            return encrypt(plaintext, CipherUtil.getKeyType(type), CipherUtil.getLocalKeyName(keyName));
    	}

        Lock readLock = LOCK.readLock();
        try {
        	if(keyName.toUpperCase(Locale.ENGLISH).contains("REMOTE")) {
       		 LOGGER.error("keyName is error, Please use a correct keyName");
       		 throw new AppException("keyName is error, Please use a correct keyName");
       	 }

        	// 获取域编号
	        int domainId = getDomainId(keyName);

			try {
				readLock.lock();
				// The kmcApi ciphertext bytes are returned as chars by UTF-8 decoding in getChars.
				byte[] bytes = kmcApi.encrypt(domainId, CipherUtil.encodeNoPadding(plaintext));
				return getChars(bytes);
			} finally {
				readLock.unlock();
			}

        } catch (AppException ex) {
        	LOGGER.error("CipherManager.encryptV2 len={}, KeyType={}, keyName={}, AppException={}",
        			plaintext.length, type, keyName, ex.getMessage());
    		throw new CipherException(ex.getMessage());
    	}
    }

    public byte[] encryptV2ForKafka(byte[] plain, Object type, String keyName) throws CipherException {
        // Takes the key type as Object and casts it, so an argument that is not a KeyType fails
        // with ClassCastException before any work is done.
        return encryptV2(plain, (KeyType) type, keyName);
    }

    public char[] encryptV2ForKafka(char[] plain, Object type, String keyName) throws CipherException {
        // Same cast-and-delegate as the byte wrapper above.
        return encryptV2(plain, (KeyType) type, keyName);
    }

    @Override
    public byte[] encryptRemoteV2(byte[] plaintext, KeyType type, KeyMode mode, String keyName, String tenant)
            throws CipherException {
    	// The mode and the environment must agree through getRemoteEncryptType. The domain is
    	// resolved before the lock is taken.
    	CipherUtil.checkParam(plaintext, type, keyName, mode);

    	EncryptType encryptType = getRemoteEncryptType(mode, keyName);
    	if(EncryptType.CLOUDSOP.equals(encryptType)) {
            return encrypt(plaintext, CipherUtil.getKeyType(type), CipherUtil.getLocalKeyName(keyName));
    	}

    	// Resolving the domain also runs initKmc, which readies kmcApi for the call below.
    	int domainId = getEncryptRemoteDomainId(keyName, tenant, encryptType);
        Lock readLock = LOCK.readLock();
        try {
            readLock.lock();
			// Unlike encryptV2, keyName is not screened for REMOTE here.
			return kmcApi.encrypt(domainId, plaintext);
		} catch (AppException ex) {
			 LOGGER.error("CipherManager.encryptV2 len{}, KeyType={}, keyName={}, AppException={}",
					 plaintext.length, type, keyName, ex.getMessage());
            throw new CipherException(ex.getMessage());
		} finally {
            readLock.unlock();
		}
    }

    private int getEncryptRemoteDomainId(String keyName, String tenant, EncryptType encryptType) throws CipherException {
        // KMC1 ignores the tenant and uses the local domain for keyName. Any other type looks up
        // tenant&keyName, with the tenant defaulting to CipherUtil.getTenantName when null or
        // empty; for example, tenant "t1" and keyName "k" look up "t1&k".
        int domainId;
    	if(EncryptType.KMC1.equals(encryptType)) {
    		domainId = getDomainId(keyName);
    	} else {
            String tenantName = (tenant == null || tenant.length() == 0) ? CipherUtil.getTenantName() : tenant;
    		domainId = getRemoteDomainId(keyName, tenantName);
    	}
        return domainId;
    }

    @Override
    public char[] encryptRemoteV2(char[] plaintext, KeyType type, KeyMode mode, String keyName, String tenant)
            throws CipherException {
    	CipherUtil.checkParam(plaintext, type, mode, keyName);

    	// Same mode check, fallback and domain lookup as the byte overload. The ciphertext bytes
    	// are returned as UTF-8-decoded chars.
    	EncryptType encryptType = getRemoteEncryptType(mode, keyName);
    	if(EncryptType.CLOUDSOP.equals(encryptType)) {
            return encrypt(plaintext, CipherUtil.getKeyType(type), CipherUtil.getLocalKeyName(keyName));
    	}

        int domainId = getEncryptRemoteDomainId(keyName, tenant, encryptType);
        Lock readLock = LOCK.readLock();
        try {
            readLock.lock();
			byte[] bytes = kmcApi.encrypt(domainId, CipherUtil.encodeNoPadding(plaintext));
			return getChars(bytes);
		} catch (AppException ex) {
			 LOGGER.error("CipherManager.encryptV2 len={}, KeyType={}, keyName={}, AppException={}",
					 plaintext.length, type, keyName, ex.getMessage());
            throw new CipherException(ex.getMessage());
		} finally {
            readLock.unlock();
		}
    }

    public byte[] encryptRemoteV2ForKafka(byte[] plaintext, Object type, Object mode, String cipherType, String productName)
            throws CipherException {
        // Casts both Object arguments, so a wrong type fails with ClassCastException before
        // validation.
        return encryptRemoteV2(plaintext, (KeyType) type, (KeyMode) mode, cipherType, productName);
    }

    public char[] encryptRemoteV2ForKafka(char[] plaintext, Object type, Object mode, String cipherType, String productName)
            throws CipherException {
        // Same cast-and-delegate as the byte wrapper above.
        return encryptRemoteV2(plaintext, (KeyType) type, (KeyMode) mode, cipherType, productName);
    }

    private EncryptType getRemoteEncryptType(KeyMode mode, String keyName) throws CipherException {
    	// DEFAULT follows the environment. KMC matches a KMC2 or KMC1 environment, and CLOUDSOP
    	// only a CLOUDSOP environment. Any other pairing, such as mode KMC in a CLOUDSOP
    	// environment, is logged and throws.
    	EncryptType encryptType = getEnvironmentEncryptType();
        if(KeyMode.DEFAULT.equals(mode)) {
        	return encryptType;
        } else if (KeyMode.KMC.equals(mode) && EncryptType.KMC2.equals(encryptType)) {
            return EncryptType.KMC2;
        } else if (KeyMode.KMC.equals(mode) && EncryptType.KMC1.equals(encryptType)) {
            return EncryptType.KMC1;
        } else if (KeyMode.CLOUDSOP.equals(mode) && EncryptType.CLOUDSOP.equals(encryptType)) {
            return EncryptType.CLOUDSOP;
        } else {
            LOGGER.error("The encryption mode cannot be matched. KeyMode={}, keyName={}", mode, keyName);
            throw new CipherException("The encryption mode cannot be matched.");
        }
    }

    private EncryptType getEnvironmentEncryptType() throws CipherException {
    	// KMC2 is tested first, so it wins if both mode checks would pass. With neither set, the
    	// environment counts as CLOUDSOP.
    	if(CipherUtil.isKmc2Mode()) {
    		return EncryptType.KMC2;
        } else if (!CipherUtil.isKmc1Mode()) {
            return EncryptType.CLOUDSOP;
        } else {
            return EncryptType.KMC1;
        }
    }

    @Override
    public byte[] reEncryptV2(byte[] encrypted, KeyType type, String keyName) throws CipherException {
    	// Decrypts under whatever format and key version the input records, then encrypts with the
    	// current settings, so old values move to the latest key. The plaintext is cleared in
    	// finally, even when encryption fails.
    	byte[] plaintext = null;
    	try {
    		plaintext = decryptV2(encrypted, type, keyName);
    		byte[] reEncrypted = encryptV2(plaintext, type, keyName);

            return reEncrypted;
        } finally {
        	CipherUtil.clearArray(plaintext);
        }
    }

    @Override
    public char[] reEncryptV2(char[] encrypted, KeyType type, String keyName) throws CipherException {
    	// Same decrypt-then-encrypt as the byte overload, clearing the char plaintext in finally.
    	char[] plaintext = null;
        try {
        	plaintext = decryptV2(encrypted, type, keyName);
        	char[] reEncrypted = encryptV2(plaintext, type, keyName);

            return reEncrypted;
        } finally {
        	CipherUtil.clearArray(plaintext);
        }
    }

    @Override
    public byte[] decryptV2(byte[] encrypted, KeyType type, String keyName) throws CipherException {
    	CipherUtil.checkParam(encrypted, type, keyName);

    	Lock readLock = LOCK.readLock();
    	// The first four bytes pick the format. Values 1 or 2 take the envelope path; anything
    	// else is treated as kmcApi ciphertext.
    	int keyVersion = CipherUtil.getKeyId(encrypted, 0, 4);
    	if(keyVersion == 1 || keyVersion == 2) {
    		try {
    			// If a key file for the mapped local name exists under rootKey, the file-key
    			// decrypt handles the envelope. Otherwise it is decrypted with the key that kmcApi
    			// returns for the local domain and the key ID in bytes 4-7.
    			if(MaterialNameManager.getKeyFileByName(rootKey, CipherUtil.getLocalKeyName(keyName)).exists()) {
    				return decrypt(encrypted, CipherUtil.getKeyType(type), CipherUtil.getLocalKeyName(keyName));
    			} else {
		            initKmc();
		            int domainID = CipherUtil.getDecryptedLocalDomainId(keyName);
		            int keyId = CipherUtil.getKeyId(encrypted, 4, 4);
		            CipherUtil.resetKmc(kmcApi);
		            try {
		            	readLock.lock();
		            	byte[] key = kmcApi.getKeyByID(domainID, keyId);
		            	// The private decrypt skips the 8-byte header and clears the fetched key
		            	// bytes afterwards.
		            	return decrypt(encrypted, key);
					} finally {
						readLock.unlock();
					}
    			}
    		} catch (AppException ex) {
    			LOGGER.error("CipherManager.decryptV2 len={}, KeyType={}, keyName={}, AppException={}",
    					encrypted.length, type, keyName, ex.getMessage());
        		throw new CipherException(ex.getMessage());
        	}
    	} else {
            initKmc();
            // For kmcApi ciphertext, the domain ID is read from bytes 8-11 of the input.
            int domainID = CipherUtil.getKmcEncryptedVersion(encrypted, 8, 4);
            try {
            	readLock.lock();
				return kmcApi.decrypt(domainID, encrypted);
			} catch (AppException ex) {
    			LOGGER.error("CipherManager.decryptV2 len={}, KeyType={}, keyName={}, AppException={}",
    					encrypted.length, type, keyName, ex.getMessage());
        		throw new CipherException(ex.getMessage());
        	} finally {
        		readLock.unlock();
			}
        }
    }

    public char[] decryptV2ForKafka(char[] encrypted, Object type, String keyName) throws CipherException {
        // Casts the Object key type before delegating, so a wrong type fails with
        // ClassCastException.
        return decryptV2(encrypted, (KeyType) type, keyName);
    }

    public byte[] decryptV2ForKafka(byte[] encrypted, Object type, String keyName) throws CipherException {
        // Same cast-and-delegate as the char wrapper above.
        return decryptV2(encrypted, (KeyType) type, keyName);
    }

    @Override
    public char[] decryptV2(char[] encrypted, KeyType type, String keyName) throws CipherException {
    	CipherUtil.checkParam(encrypted, type, keyName);

        Lock readLock = LOCK.readLock();
    	// The text form is tested by prefix instead of being decoded first. In the kmcApi branch,
    	// its UTF-8 bytes are what kmcApi receives.
    	String encryptedText = String.valueOf(encrypted);
    	byte[] byteEncrypted = encryptedText.getBytes(StandardCharsets.UTF_8);

        if(encryptedText.startsWith(CLOUDSOP_VERSION1) || encryptedText.startsWith(CLOUDSOP_VERSION2)) {
    		try {
    			// Makes the same local-file or fetched-key choice as the byte overload. The text
    			// must be decoded to bytes before the key ID in bytes 4-7 can be read.
    			if(MaterialNameManager.getKeyFileByName(rootKey, CipherUtil.getLocalKeyName(keyName)).exists()) {
    				return decrypt(encrypted, CipherUtil.getKeyType(type), CipherUtil.getLocalKeyName(keyName));
    			} else {
		            initKmc();
		    		byteEncrypted = CipherUtil.decodeEncryptedText(encrypted);
		            int keyId = CipherUtil.getKeyId(byteEncrypted, 4, 4);
		            int domainID = CipherUtil.getDecryptedLocalDomainId(keyName);

		            try {
		            	readLock.lock();
		            	byte[] bytes = decrypt(byteEncrypted, kmcApi.getKeyByID(domainID, keyId));
		            	return getChars(bytes);
					} finally {
						readLock.unlock();
					}
    			}
    		} catch (AppException ex) {
    			LOGGER.error("CipherManager.decryptV2 len={}, KeyType={}, keyName={}, AppException={}",
    					encrypted.length, type, keyName, ex.getMessage());
        		throw new CipherException(ex.getMessage());
        	}
    	} else {
            initKmc();
            // Reads the domain ID from bytes 8-11 of the text's UTF-8 bytes.
            int domainID = CipherUtil.getKmcEncryptedVersion(byteEncrypted, 8, 4);
            try {
            	readLock.lock();
    			byte[] bytes = kmcApi.decrypt(domainID, byteEncrypted);
    			// The decrypted bytes are read as UTF-8 to form the returned chars.
    			String plaintext = new String(bytes, StandardCharsets.UTF_8);
    			return plaintext.toCharArray();
    		} catch (AppException ex) {
    			LOGGER.error("CipherManager.decryptV2 len={}, KeyType={}, keyName={}, AppException={}",
    					encrypted.length, type, keyName, ex.getMessage());
        		throw new CipherException(ex.getMessage());
        	} finally {
            	readLock.unlock();
    		}
        }
    }

    @Override
    public byte[] hmacByteV2(char[] plaintext, String keyName) throws CipherException {
    	// In CLOUDSOP mode the result is the salted PBKDF2 hash from encodePasswordByte. It
    	// differs on each call, so it must be checked with hmacVerifyV2, not compared directly.
    	CipherUtil.checkParam(plaintext, keyName);

    	EncryptType encryptType = getEnvironmentEncryptType();
    	if(EncryptType.CLOUDSOP.equals(encryptType)) {
            return encodePasswordByte(plaintext);
    	}

        Lock readLock = LOCK.readLock();
        try {
        	// Same REMOTE key-name rejection as encryptV2, turned into a CipherException by the
        	// catch below.
        	if(keyName.toUpperCase(Locale.ENGLISH).contains("REMOTE")) {
       		 LOGGER.error("keyName is error, Please use a correct keyName");
       		 throw new AppException("keyName is error, Please use a correct keyName");
       	 }

        	// 获取域编号
        	int domainId = getDomainId(keyName);

        	// 计算HMAC
        	try {
                readLock.lock();
                // The algorithm is chosen from CipherUtil.getCipherType on every call.
                return chooseHmacByCipherType(CipherUtil.getCipherType(), domainId, plaintext);
    		} finally {
    			readLock.unlock();
    		}
        } catch (AppException ex) {
        	LOGGER.error("CipherManager.hmacByteV2 len={}, keyName={}, AppException={}",
        			plaintext.length, keyName, ex.getMessage());
    		throw new CipherException(ex.getMessage());
    	}
    }

    private byte[] chooseHmacByCipherType(String cipherType, int domainId, char[] plainText) throws AppException {
        // "SMCompatible" in any letter case selects hmacV2. Any other value, including null,
        // selects hmac.
        boolean isSMCompatible = GUOMI_CIPHER_TYPE.equalsIgnoreCase(cipherType);
        if (isSMCompatible) {
            return kmcApi.hmacV2(domainId, CipherUtil.encodeNoPadding(plainText));
        } else {
            return kmcApi.hmac(domainId, CipherUtil.encodeNoPadding(plainText));
        }
    }

    @Override
    public char[] hmacCharV2(char[] plaintext, String keyName) throws CipherException {
    	CipherUtil.checkParam(plaintext, keyName);

    	// CLOUDSOP mode returns the text-form salted hash. Otherwise the HMAC bytes are
    	// UTF-8-decoded through getChars.
    	EncryptType encryptType = getEnvironmentEncryptType();
    	if(EncryptType.CLOUDSOP.equals(encryptType)) {
            return encodePasswordChar(plaintext);
    	}

        Lock readLock = LOCK.readLock();
        try {
        	// Same REMOTE key-name rejection as the other local V2 methods.
        	if(keyName.toUpperCase(Locale.ENGLISH).contains("REMOTE")) {
       		 LOGGER.error("keyName is error, Please use a correct keyName");
       		 throw new AppException("keyName is error, Please use a correct keyName");
       	 }

        	// 获取域编号
	        int domainId = getDomainId(keyName);
	        // 计算HMAC
        	try {
                readLock.lock();
                byte[] encrypted = chooseHmacByCipherType(CipherUtil.getCipherType(), domainId, plaintext);
                return getChars(encrypted);
    		} finally {
    			readLock.unlock();
    		}
        } catch (AppException ex) {
        	LOGGER.error("CipherManager.hmacCharV2 len={}, keyName={}, AppException={}",
        			plaintext.length, keyName, ex.getMessage());
    		throw new CipherException(ex.getMessage());
    	}
    }

    @Override
    public boolean hmacVerifyV2(byte[] hmacData, char[] plaintext, String keyName) throws CipherException {
    	// Leading bytes equal to 1 or 2 mark a salted hash from encodePasswordByte, which is
    	// verified by recomputing it. Anything else is verified by kmcApi in the keyName domain.
    	CipherUtil.checkParam(hmacData, plaintext, keyName);

    	Lock readLock = LOCK.readLock();
        try {
        	int keyVersion = CipherUtil.getKeyId(hmacData, 0, 4);
        	if(keyVersion == 1 || keyVersion == 2) {
        		return matchPasswordByte(hmacData, plaintext);
        	} else {
		        // 获取域编号
	        	int domainId = getDomainId(keyName);
	        	// 校验HMAC
	        	try {
	                readLock.lock();
	                // The plaintext is encoded the same way as in chooseHmacByCipherType, so
	                // values from hmacByteV2 in the same domain compare alike.
	                return kmcApi.hmacVerify(domainId, CipherUtil.encodeNoPadding(plaintext), hmacData);
	    		} finally {
	    			readLock.unlock();
	    		}
        	}
        } catch (AppException ex) {
        	LOGGER.error("CipherManager.hmacVerifyV2 hmacData={} len={}, keyName={}, AppException={}",
        			hmacData.length, plaintext.length, keyName, ex.getMessage());
    		throw new CipherException(ex.getMessage());
    	}
    }

    @Override
    public boolean hmacVerifyV2(char[] hmacData, char[] plaintext, String keyName) throws CipherException {
    	CipherUtil.checkParam(hmacData, plaintext, keyName);

    	Lock readLock = LOCK.readLock();
        try {
        	// Applies the same prefix test as the char decryptV2. Hash text goes to
        	// matchPasswordChar; anything else reaches kmcApi as the UTF-8 bytes of the text.
        	String encryptedText = String.valueOf(hmacData);
        	byte[] byteEncrypted = encryptedText.getBytes(StandardCharsets.UTF_8);
        	if(encryptedText.startsWith(CLOUDSOP_VERSION1) || encryptedText.startsWith(CLOUDSOP_VERSION2)) {
        		return matchPasswordChar(hmacData, plaintext);
        	} else {
		        // 获取域编号
	        	int domainId = getDomainId(keyName);
	        	// 校验HMAC
	        	try {
	        		readLock.lock();
	                return kmcApi.hmacVerify(domainId, CipherUtil.encodeNoPadding(plaintext), byteEncrypted);
	    		} finally {
	    			readLock.unlock();
	    		}
        	}
        } catch (AppException ex) {
        	LOGGER.error("CipherManager.hmacVerifyV2 hmacData={} len={}, keyName={}, AppException={}",
        			hmacData.length, plaintext.length, keyName, ex.getMessage());
    		throw new CipherException(ex.getMessage());
    	}
    }

    /**
     * Called only for envelopes whose key came from kmcApi. Bytes 0-7 are skipped without a
     * version check, the raw key is wrapped as an AES key, and both key forms are cleared after
     * decrypting. The input needs at least 8 bytes.
     */
    private byte[] decrypt(byte[] encrypted, byte[] key) throws CipherException {
        byte[] encryptedtext = new byte[encrypted.length-8];
        System.arraycopy(encrypted, 8, encryptedtext, 0, encryptedtext.length);

        Key aesKey = new SecretKeySpec(key, "AES");
        byte[] decrypt = AESCipherCBC.decrypt(encryptedtext, aesKey);

        CommonUtil.clearSecret(aesKey);
        CipherUtil.clearArray(key);
        return decrypt;
    }

    private void initKmc() throws CipherException {
        try {
            // Runs before every domain lookup and on the kmcApi decrypt paths, replacing any
            // kmcApi given through setKmcApiInstance with the singleton.
            kmcApi = getCryptoAPIExInstance();
            CipherUtil.initKmc(kmcApi);
            CipherUtil.resetKmc(kmcApi);
        } catch (AppException ex) {
			LOGGER.warn("initkmc AppException : {}", ex.getMessage());
			throw new CipherException(ex.getMessage());
		}
    }

    public static CryptoAPIEx getCryptoAPIExInstance() {
        // The unsynchronized first check avoids locking once the instance exists. The second
        // check, under the lock, stops two racing threads from each creating one.
        if (instance == null) {
            synchronized (CryptoAPIEx.class) {
                if (instance == null) {
                    instance = new CryptoAPIEx();
                }
            }
        }
        return instance;
    }

    public static void setCryptoAPIExInstance() {
        // The next getCryptoAPIExInstance builds a new object, but kmcApi keeps the old one until
        // initKmc runs again.
        CipherManagerExtend.instance = null;
    }

    public static void setKmcApiInstance(CryptoAPIEx cae) {
        // Overwritten by the next initKmc, which every domain lookup performs.
        kmcApi = cae;
    }

    private int getDomainId(String keyName) throws CipherException {
        // Runs initKmc first, so the caller can use kmcApi right after the lookup.
        initKmc();
        return CipherUtil.getLocalDomainId(keyName);
    }

    private int getRemoteDomainId(String keyName, String tenant) throws CipherException {
        initKmc();
        // Remote domains are keyed by the tenant and the key name joined with "&".
        return CipherUtil.getRomoteDomainId(tenant + "&" + keyName);
    }

    private char[] getChars(byte[] bytes) {
        // Decodes binary output as UTF-8. The char decryptV2 and hmacVerifyV2 overloads turn such
        // text back into bytes with UTF-8 getBytes.
        return new String(bytes, StandardCharsets.UTF_8).toCharArray();
    }
}
