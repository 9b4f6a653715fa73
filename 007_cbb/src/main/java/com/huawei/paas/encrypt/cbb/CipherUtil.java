/*
 * Static helpers around a KMC crypto API, sharing state across every caller in the JVM. The
 * helpers turn plaintext into zero-padded UTF-8 blocks and ciphertext into uppercase hex, and
 * reverse both. From env.properties they choose one of three preset KMC attribute sets, then
 * initialise or reinitialise the CryptoAPIEx under a write lock, falling back to software key mode
 * when key files or initialisation fail. An MD5 digest of the key store files is kept so resetKmc
 * can detect a changed key store. They also map key names to domain IDs, using built-in tables and
 * a JSON mapping file that is reloaded, like env.properties, whenever its modification time
 * changes.
 */
package com.huawei.paas.encrypt.cbb;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.huawei.kmc.common.AppException;
import com.huawei.kmc.common.HmacAlgorithm;
import com.huawei.kmc.common.InnerHashAlgorithm;
import com.huawei.kmc.common.InnerHmacAlgorithm;
import com.huawei.kmc.common.InnerKdfAlgorithm;
import com.huawei.kmc.common.InnerSymmAlgorithm;
import com.huawei.kmc.common.SdpAlgorithm;
import com.huawei.kmc.crypt.CryptoAPIEx;
import com.huawei.paas.encrypt.cbb.impl.CipherManagerExtend;
import com.huawei.paas.encrypt.cbb.impl.KeyManagerUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Arrays;
import java.util.Base64;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.regex.Pattern;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * All members are static and the constructor is private, so the flags, caches and attribute sets
 * below are one copy shared by every caller in the JVM.
 */
public final class CipherUtil {

    private static final Logger LOGGER = LogManager.getLogger(CipherUtil.class);

    /**
     * Uppercase hexadecimal alphabet in which a character's index is its nibble value; encoding
     * indexes into it and decoding searches it, so lowercase digits are never recognised.
     */
    private static final char[] SIXTEEN = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E',
        'F'};

    /**
     * Charset used for every plaintext conversion in both directions.
     */
    private static final String PLAIN_ENCODING = "UTF-8";

    /**
     * 此标志用于记录kmc是否初始化，true kmc初始化过，false kmc没有初始化过
     */
    private static volatile boolean isInitKmc = false;

    /**
     * 此标志代表是否是KMC模式，默认为KMC2。
     */
    private static volatile boolean kmcMode = true;

    /**
     * sem key基数，实际sem key为用户uid + 1111，使每个用户的sem key不同
     */
    private static final int KMC_SEM_KEY = 1111;

    /**
     * Read once at class load; every key store, flag and mapping path below is fixed from it, so
     * changing the environment later has no effect on this class.
     */
    private static final String CIPHER_ROOT = System.getenv("CIPHER_ROOT");

    /**
     * Software key store files; the international set and the SM software set both point at this
     * same master/standby pair.
     */
    private static final String MASTER_FILE = CIPHER_ROOT + File.separator + "master" + File.separator + "master.ksf";
    private static final String STANDBY_FILE =
            CIPHER_ROOT + File.separator + "standby" + File.separator + "standby.ksf";
    /**
     * Key store files used only by the hardware (KMS) attribute set, kept under a separate kms
     * subtree.
     */
    private static final String HARDWARE_MASTER_FILE =
            CIPHER_ROOT + File.separator + "kms" + File.separator + "master" + File.separator + "master.ksf";
    private static final String HARDWARE_STANDBY_FILE =
            CIPHER_ROOT + File.separator + "kms" + File.separator + "standby" + File.separator + "standby.ksf";

    /**
     * Monitor shared by the three lazy reloaders (CIPHER_MODE, product params, remote domain map),
     * so a reload in one blocks reloads in the others.
     */
    private static final Object OBJ = new Object();

    private static final File SECRET_FILE = new File(MASTER_FILE);

    private static final File STANDBY_SECRET_FILE = new File(STANDBY_FILE);

    private static final File HARDWARE_SECRET_FILE = new File(HARDWARE_MASTER_FILE);

    private static final File HARDWARE_STANDBY_SECRET_FILE = new File(HARDWARE_STANDBY_FILE);

    /**
     * Expected to hold a JSON array of objects with domainID, tenant and keyName fields, parsed by
     * initRomoteDomainId.
     */
    private static final String DOMAIN_ID_FILE_PATH = CIPHER_ROOT + File.separator + "domain_mapping.json";

    private static final File REMOTE_DOMAIN_ID_FILE = new File(DOMAIN_ID_FILE_PATH);

    private static final String APP_ROOT = System.getenv("APP_ROOT");

    /**
     * Properties file read for CIPHER_MODE, TENANT_NAME, CIPHER_TYPE and KEYSTORE_MODE.
     */
    private static final String ENV_FILE_PATH = APP_ROOT + File.separator + "envs" + File.separator + "env.properties";

    private static final File ENV_FILE = new File(ENV_FILE_PATH);

    /**
     * Only this exact, case-sensitive CIPHER_MODE value makes isKmc2Mode return true.
     */
    private static final String KMC_FLAG = "KMC";

    private static final ObjectMapper MAPPER = new ObjectMapper();

    // 写入产品名称
    private static String tenantName = null;

    /**
     * Replaced as a whole on reload instead of being cleared, which is why the field is volatile:
     * readers switch to the new map in one step.
     */
    private static volatile Map<String, Integer> remoteDomainIdMap = new ConcurrentHashMap<>();

    /**
     * Built-in tables filled in the static block; both use the same fourteen upper-case names as
     * keys.
     */
    private static Map<String, Integer> localDomainId = new ConcurrentHashMap<>();

    private static Map<String, String> localKeyname = new ConcurrentHashMap<>();

    /**
     * Holds the entries keyName and productName; updated in place by getProductParams and handed
     * out directly by getKeyName.
     */
    private static Map<String, String> productParamMap = new ConcurrentHashMap<>();

    /**
     * Last-seen modification times in milliseconds; -1 means not loaded yet. Each guards its own
     * reader, so env.properties is reread separately for the mode, the product params and KMC
     * init.
     */
    private static long domainIdFileModifiedTime = -1L;

    private static long envFileModifiedTime = -1L;

    private static long kmcEnvFileModifiedTime = -1L;

    private static long envFileModifiedTimeByInitKmc = -1L;

    /**
     * Hourly refresh task created by the first successful initKmc; it stays non-null afterwards so
     * a reinit never schedules a second one.
     */
    private static ScheduledFuture<?> refreshMkMaskTask = null;

    /**
     * Used both as the env.properties key and as the process environment variable; the environment
     * value seeds cipherTypePath, which isReinitKmc compares against the file.
     */
    private static final String ENV_CIPHER_TYPE = "CIPHER_TYPE";

    // 上次的算法类型
    private static String cipherTypePath = System.getenv(ENV_CIPHER_TYPE);

    // 国密算法
    private static final String GUOMI_CIPHER_TYPE = "SMCompatible";

    /**
     * Same dual use for the key mode: the environment value seeds keyStoreMode until the first
     * successful initKmc replaces it.
     */
    private static final String ENV_KEY_MODE = "KEYSTORE_MODE";

    // 上次的KEY_MODE
    private static String keyStoreMode = System.getenv(ENV_KEY_MODE);

    // 国密硬件加密模式
    private static final String KMS = "KMS";

    // 国密软件加密模式
    private static final String KMS_DEFAULT = "DEFAULT";

    /**
     * Initialisation properties handed to CryptoAPIEx.initialize; filled by initKmcProperties, one
     * object per attribute set.
     */
    private static final Properties IN_PROPERTIES = new Properties();

    private static final Properties CH_HARD_KEY_PROPERTIES = new Properties();

    private static final Properties CH_SOFT_KEY_PROPERTIES = new Properties();

    /**
     * 国际 软件加密 属性
     */
    private static final KmcAttributes GUOJI_SOFT_KEY_ATTRIBUTE = new KmcAttributes();

    /**
     * 国密 硬件加密 属性
     */
    private static final KmcAttributes GUOMI_HARD_KEY_ATTRIBUTE = new KmcAttributes();

    /**
     * 国密 软件加密 属性
     */
    private static final KmcAttributes GUOMI_SOFT_KEY_ATTRIBUTE = new KmcAttributes();

    /**
     * Attribute set in use after the last successful initKmc; while it is null, resetKmc returns
     * without doing anything.
     */
    private static volatile KmcAttributes kmcAttriInstance = null;

    /**
     * True when os.name contains "windows" in any case; on Windows no semaphore key is configured.
     */
    private static final boolean ISWINDOWS;

    static {
        // The three preset sets differ in cipher type, key mode, key store files and properties;
        // the international set gets no cipher type or key mode here. Their recorded key-file
        // digests start blank and are replaced by updateKsfFileTime after a successful init.
        GUOJI_SOFT_KEY_ATTRIBUTE.setMasterFile(SECRET_FILE);
        GUOJI_SOFT_KEY_ATTRIBUTE.setStandbyFile(STANDBY_SECRET_FILE);
        GUOJI_SOFT_KEY_ATTRIBUTE.setMasterFilePath(MASTER_FILE);
        GUOJI_SOFT_KEY_ATTRIBUTE.setStandbyFilePath(STANDBY_FILE);
        GUOJI_SOFT_KEY_ATTRIBUTE.setProperties(IN_PROPERTIES);
        GUOJI_SOFT_KEY_ATTRIBUTE.setKeyFileModifiedTime("");
        GUOJI_SOFT_KEY_ATTRIBUTE.setStandbyKeyFileModifiedTime("");

        GUOMI_HARD_KEY_ATTRIBUTE.setCipherType(GUOMI_CIPHER_TYPE);
        GUOMI_HARD_KEY_ATTRIBUTE.setKeyMode(KMS);
        GUOMI_HARD_KEY_ATTRIBUTE.setMasterFile(HARDWARE_SECRET_FILE);
        GUOMI_HARD_KEY_ATTRIBUTE.setStandbyFile(HARDWARE_STANDBY_SECRET_FILE);
        GUOMI_HARD_KEY_ATTRIBUTE.setMasterFilePath(HARDWARE_MASTER_FILE);
        GUOMI_HARD_KEY_ATTRIBUTE.setStandbyFilePath(HARDWARE_STANDBY_FILE);
        GUOMI_HARD_KEY_ATTRIBUTE.setProperties(CH_HARD_KEY_PROPERTIES);
        GUOMI_HARD_KEY_ATTRIBUTE.setKeyFileModifiedTime("");
        GUOMI_HARD_KEY_ATTRIBUTE.setStandbyKeyFileModifiedTime("");

        GUOMI_SOFT_KEY_ATTRIBUTE.setCipherType(GUOMI_CIPHER_TYPE);
        GUOMI_SOFT_KEY_ATTRIBUTE.setKeyMode(KMS_DEFAULT);
        GUOMI_SOFT_KEY_ATTRIBUTE.setMasterFile(SECRET_FILE);
        GUOMI_SOFT_KEY_ATTRIBUTE.setStandbyFile(STANDBY_SECRET_FILE);
        GUOMI_SOFT_KEY_ATTRIBUTE.setMasterFilePath(MASTER_FILE);
        GUOMI_SOFT_KEY_ATTRIBUTE.setStandbyFilePath(STANDBY_FILE);
        GUOMI_SOFT_KEY_ATTRIBUTE.setProperties(CH_SOFT_KEY_PROPERTIES);
        GUOMI_SOFT_KEY_ATTRIBUTE.setKeyFileModifiedTime("");
        GUOMI_SOFT_KEY_ATTRIBUTE.setStandbyKeyFileModifiedTime("");

        // ISWINDOWS is assigned before initKmcProperties runs because that method reads it;
        // called earlier, it would see the default false.
        initLocalKeyName();
        // Both lookup tables are filled during static initialisation, so every later lookup sees
        // them complete.
        initLocalDomainId();

        String osType = System.getProperty("os.name");
        // A missing os.name property counts as not Windows.
        ISWINDOWS = osType != null && osType.toLowerCase(Locale.ENGLISH).contains("windows");

        initKmcProperties();
    }

    /**
     * Writes fixed KMC settings into the three Properties objects. Both SM sets select SM4-CTR,
     * HMAC-SM3, SM3 hashing and PBKDF2-HMAC-SM3 with 10000 root key iterations and 30 domains. The
     * international set only sets the domain count, automatic master key update off and its key
     * store files.
     */
    private static void initKmcProperties() {
        //硬件加密配置
        CH_HARD_KEY_PROPERTIES.put("crypt_symmetric_algorithm", SdpAlgorithm.SM4_CTR.getSdpAlg());
        CH_HARD_KEY_PROPERTIES.put("crypt_hamc_algorithm", HmacAlgorithm.HMAC_SM3.getSdpAlg());
        CH_HARD_KEY_PROPERTIES.put("inner_crypt_symmetric_algorithm", InnerSymmAlgorithm.SM4_CTR.getInnerSymmAlg());
        CH_HARD_KEY_PROPERTIES.put("inner_crypt_hmac_algorithm", InnerHmacAlgorithm.HMAC_SM3.getHmacAlg());
        CH_HARD_KEY_PROPERTIES.put("inner_crypt_hash_algorithm", InnerHashAlgorithm.HASH_SM3.getHashAlg());
        CH_HARD_KEY_PROPERTIES.put("inner_crypt_kdf_algorithm", InnerKdfAlgorithm.PBKDF2_HMAC_SM3.getKdfAlg());
        CH_HARD_KEY_PROPERTIES.put("work_key_iter", 1);
        CH_HARD_KEY_PROPERTIES.put("root_key_iter", 10000);
        CH_HARD_KEY_PROPERTIES.put("domain_count", "30");
        CH_HARD_KEY_PROPERTIES.put("auto_update_mk_enabled", "false");
        // Only the hardware set turns on the hardware flag and points at the kms key store files.
        CH_HARD_KEY_PROPERTIES.put("enableHw", "1");
        CH_HARD_KEY_PROPERTIES.put("primary_key_store_file", HARDWARE_MASTER_FILE);
        CH_HARD_KEY_PROPERTIES.put("standby_key_store_file", HARDWARE_STANDBY_FILE);

        //国密软件加密配置
        CH_SOFT_KEY_PROPERTIES.put("crypt_symmetric_algorithm", SdpAlgorithm.SM4_CTR.getSdpAlg());
        CH_SOFT_KEY_PROPERTIES.put("crypt_hamc_algorithm", HmacAlgorithm.HMAC_SM3.getSdpAlg());
        CH_SOFT_KEY_PROPERTIES.put("inner_crypt_symmetric_algorithm", InnerSymmAlgorithm.SM4_CTR.getInnerSymmAlg());
        CH_SOFT_KEY_PROPERTIES.put("inner_crypt_hmac_algorithm", InnerHmacAlgorithm.HMAC_SM3.getHmacAlg());
        CH_SOFT_KEY_PROPERTIES.put("inner_crypt_hash_algorithm", InnerHashAlgorithm.HASH_SM3.getHashAlg());
        CH_SOFT_KEY_PROPERTIES.put("inner_crypt_kdf_algorithm", InnerKdfAlgorithm.PBKDF2_HMAC_SM3.getKdfAlg());
        CH_SOFT_KEY_PROPERTIES.put("work_key_iter", 1);
        CH_SOFT_KEY_PROPERTIES.put("root_key_iter", 10000);
        CH_SOFT_KEY_PROPERTIES.put("domain_count", "30");
        CH_SOFT_KEY_PROPERTIES.put("auto_update_mk_enabled", "false");
        CH_SOFT_KEY_PROPERTIES.put("primary_key_store_file", MASTER_FILE);
        CH_SOFT_KEY_PROPERTIES.put("standby_key_store_file", STANDBY_FILE);

        //国际算法配置
        IN_PROPERTIES.put("domain_count", "30");
        IN_PROPERTIES.put("auto_update_mk_enabled", "false");
        IN_PROPERTIES.put("primary_key_store_file", MASTER_FILE);
        IN_PROPERTIES.put("standby_key_store_file", STANDBY_FILE);
        if (!ISWINDOWS) {
            try {
                // Per-user semaphore key: uid 1000 gives 1000 + 1111 = 2111, and the same value
                // goes into all three sets. If the uid cannot be read, the warning is logged and
                // none of the sets gets the key.
                int semProp = getProcessUserUid() + KMC_SEM_KEY;
                IN_PROPERTIES.put("crypt_proc_sem_key", String.valueOf(semProp));
                CH_HARD_KEY_PROPERTIES.put("crypt_proc_sem_key", String.valueOf(semProp));
                CH_SOFT_KEY_PROPERTIES.put("crypt_proc_sem_key", String.valueOf(semProp));
            } catch (AppException appException) {
                LOGGER.warn("get process user uid appException : {}", appException.getMessage());
            }
        }
    }

    /**
     * 设置isInitKmc的值。不提供get方法
     *
     * @param isInitKmc
     *   isInitKmc
     */
    public static void setIsInitKmc(boolean isInitKmc) {
        // Overrides the flag directly; setting false makes the next initKmc skip its fast path and
        // run a full init, which resetKsf also does by writing the field itself.
        CipherUtil.isInitKmc = isInitKmc;
    }

    private CipherUtil() {
    }
    /**
     * clear Bytes data.
     *
     * @param array
     *     byte array
     */
    public static void clearArray(byte[] array) {
        // Wipes in place, so every holder of the same array sees zeros; null is ignored.
        if (array != null) {
            Arrays.fill(array, (byte) 0);
        }
    }

    /**
     * clear char arrays.
     *
     * @param array
     *     char array
     */
    public static void clearArray(char[] array) {
        // Same in-place wipe with NUL characters; null is ignored.
        if (array != null) {
            Arrays.fill(array, Character.MIN_VALUE);
        }
    }

    /**
     * plain text with utf-8 encoding, padding with 0(total blocks needed)
     *
     * @param plain
     *     plain text with utf-8 encoding
     * @return plain text with utf-8 encoding
     */
    public static byte[] encodePlainText(char[] plain) {
        // Null in gives null out, and an empty array gives an empty array, so empty input is never
        // padded up to a block.
        if (null == plain) {
            return null;
        }
        if (plain.length == 0) {
            return new byte [0];
        }
        byte[] utf8bytes = convertToUTF8Bytes(plain);
        int len = utf8bytes.length;
        // Pads to a multiple of 16: 5 bytes gives addlen 11 and 16 in total, 16 bytes gives addlen
        // 0, and 17 gives addlen 15 and 32. The padding bytes stay zero because a new array starts
        // zeroed.
        int addlen = (len % 16 == 0) ? 0 : (16 - len % 16);
        // addExact throws ArithmeticException rather than wrapping when len is near
        // Integer.MAX_VALUE.
        byte[] newbyte = new byte[Math.addExact(addlen, len)];
        System.arraycopy(utf8bytes, 0, newbyte, 0, len);
        // Only the intermediate UTF-8 copy is wiped; the caller's char array is left as it was.
        Arrays.fill(utf8bytes,(byte)0);
        return newbyte;
    }

    /**
     * plain text with utf-8 encoding, without padding
     *
     * @param plain
     *     plain text with utf-8 encoding
     * @return plain text with utf-8 encoding
     */
    public static byte[] encodeNoPadding(char[] plain) {
        if (null == plain) {
            return null;
        }
        if (plain.length == 0) {
            return new byte [0];
        }
        // Same UTF-8 conversion without block padding; trailing zero bytes are still trimmed
        // inside convertToUTF8Bytes.
        return convertToUTF8Bytes(plain);
    }

    /**
     * decode plain text(delete the padding)
     *
     * @param plain
     *     return by kmc decryption, padding with 0
     * @return plain text with utf-8 encoding(most of the time)
     */
    public static char[] decodePlainText(byte[] plain) {
        if (null == plain) {
            return null;
        }
        int len = plain.length;
        int plainlen = len;
        // Strips every trailing zero byte to undo encodePlainText's padding: 16 bytes 'A','B'
        // followed by fourteen zeros give plainlen 2 and "AB". A plaintext that itself ended in
        // NUL characters comes back without them.
        for (int i = len - 1; i >= 0 && plain[i] == 0; i--) {
            plainlen = plainlen - 1;
        }
        // Empty or all-zero input returns an empty array.
        if (plainlen == 0) {
            return new char [0];
        }
        byte[] newbyte = new byte[plainlen];
        System.arraycopy(plain, 0, newbyte, 0, plainlen);
        // Only the trimmed copy is passed on, because convertToUTF8Chars zeroes the array it
        // receives; this keeps the caller's array intact.
        char[] result = convertToUTF8Chars(newbyte);
        Arrays.fill(newbyte, (byte)0);
        return result;
    }

    /**
     * encoded text for saving.
     *
     * @param encrypted
     *     encrypted data, return by kmc
     * @return encoded text
     */
    public static char[] encodeEncryptedText(byte[] encrypted) {
        if (null == encrypted) {
            return null;
        }
        // Two characters per byte, high nibble first: 0xAF gives 'A','F' and -1 gives 'F','F'.
        // Masking before the shift keeps negative bytes within 0..15.
        char[] result = new char[encrypted.length * 2];
        for (int i = 0; i < encrypted.length; i++) {
            byte bt = encrypted[i];
            int high = (0xf0 & bt) >> 4;
            int low = 0x0f & bt;
            result[i * 2] = SIXTEEN[high];
            result[i * 2 + 1] = SIXTEEN[low];
        }
        return result;
    }

    /**
     * decode the encoded text for kmc decryption.
     *
     * @param encrypted
     *     encoded text
     * @return encrypted data
     */
    public static byte[] decodeEncryptedText(char[] encrypted) throws CipherException {
        if (null == encrypted) {
            return null;
        }
        // Odd lengths are rejected up front because each byte needs exactly two characters.
        if (encrypted.length % 2 != 0) {
            throw new CipherException("Invalid length.");
        }
        byte[] result = new byte[encrypted.length / 2];

        for (int i = 0, j = 0; i < encrypted.length; i += 2, j++) {
            int value1 = decodeEncryptedText(encrypted[i]);
            int value2 = decodeEncryptedText(encrypted[i + 1]);

            // Rebuilds the byte from two nibbles: "1F" gives 1 and 15, and 0x10 | 0x0F = 0x1F. Any
            // character outside the alphabet, including lowercase, throws.
            result[j] = (byte) (((value1 << 4) & 0xf0) | value2);
        }
        return result;
    }

    /**
     * Linear search over the 16-character alphabet, so 'A' gives 10; an unknown character throws
     * CipherException.
     */
    private static int decodeEncryptedText(char ch) throws CipherException {
        for (int i = 0; i < SIXTEEN.length; i++) {
            if (SIXTEEN[i] == ch) {
                return i;
            }
        }
        throw new CipherException("Invalid char.");
    }

    private static byte[] convertToUTF8Bytes(char[] target) {
        Charset charset = Charset.forName(PLAIN_ENCODING);
        CharBuffer charBuffer = CharBuffer.allocate(target.length);
        charBuffer.put(target);
        charBuffer.flip();
        // The encoder's backing array can be larger than the encoded content, with zeros after it.
        // The loop below trims trailing zeros to drop that slack, which also removes real zero
        // bytes coming from trailing NUL characters.
        ByteBuffer byteBuffer = charset.encode(charBuffer);
        byte[] bytearr = byteBuffer.array();

        int validDataLen = bytearr.length;
        for (int i = bytearr.length - 1; i >=0 && bytearr[i] == 0; i --)
            validDataLen --;
        byte[] validDataByteArr = new byte[validDataLen];
        System.arraycopy(bytearr, 0, validDataByteArr, 0, validDataLen);
        // Wipes the encoder's array and overwrites the CharBuffer's copy of the plaintext with NUL
        // characters; the caller's target array is not wiped.
        Arrays.fill(bytearr,(byte)0);
        char[] newchar = new char[target.length];
        Arrays.fill(newchar,'\0');
        charBuffer.clear();
        charBuffer.put(newchar);

        return validDataByteArr;
    }

    private static char[] convertToUTF8Chars(byte[] source) {
        Charset charset = Charset.forName(PLAIN_ENCODING);
        ByteBuffer byteBuffer = ByteBuffer.allocate(source.length);
        byteBuffer.put(source);
        byteBuffer.flip();
        // The decoder's backing array may also have unused capacity, so trailing NUL characters
        // are trimmed as slack in the same way.
        CharBuffer charBuffer = charset.decode(byteBuffer);

        char[] cbarr = charBuffer.array();

        int validDataLen = cbarr.length;
        for (int i = cbarr.length - 1; i >=0 && cbarr[i] == '\0'; i --)
            validDataLen --;
        char[] validDataCharArr = new char[validDataLen];
        System.arraycopy(cbarr, 0, validDataCharArr, 0, validDataLen);
        Arrays.fill(cbarr,'\0');
        byte[] newbytes = new byte[source.length];
        // The caller's source array is zeroed here, so callers must not rely on its contents
        // afterwards.
        Arrays.fill(source, (byte)0);
        // Overwrites the ByteBuffer's internal copy of the plaintext bytes with zeros.
        byteBuffer.clear();
        byteBuffer.put(newbytes);
        return validDataCharArr;
    }

    /**
     * check file Path than throw exception
     *
     * @param filePath
     *      filepath
     * @return
     *      is secure
     */
    public static boolean isSecurePath(String filePath) {
        // Rejects any path containing two consecutive dots anywhere, so both "a/../b" and
        // "file..txt" fail; a null path throws NullPointerException.
        String blackListChars = "..";
        return !filePath.contains(blackListChars);
    }

    /**
     * 获取env.properties文件CIPHER_MODE字段值，只有CIPHER_MODE=KMC的情况才判定为KMC2模式（其余情况均判定为KMC1模式）
     */
    public static boolean isKmc2Mode() throws CipherException {
        // A missing file throws on every call instead of returning the cached mode.
        if (!ENV_FILE.exists()) {
            LOGGER.error("env.properties is not exist");
            throw new CipherException("env.properties is not exist");
        }
        long envFilelastModified = getFilelastModifiedTime(ENV_FILE);
        // Double-checked reload: an unlocked comparison first, then the file is reread only under
        // OBJ when the time still differs. If the last-seen time is 1000 and the file now shows
        // 2000, one thread reloads and the rest see 2000 after the lock and skip.
        if (envFileModifiedTime == envFilelastModified) {
            return kmcMode;
        } else {
            synchronized (OBJ) {
                if (envFileModifiedTime != envFilelastModified) {
                    LOGGER.info("start read envs");
                    Properties properties = getEnvProperties();
                    String cipherMode = properties.getProperty("CIPHER_MODE");
                    // A missing CIPHER_MODE or any other value yields false.
                    kmcMode = KMC_FLAG.equals(cipherMode);
                    // This is the only place tenantName is set, so getTenantName fails until
                    // isKmc2Mode has read the file.
                    tenantName = properties.getProperty("TENANT_NAME");
                    envFileModifiedTime = envFilelastModified;
                    LOGGER.info("end read envs");
                }
            }
        }
        return kmcMode;
    }

    /**
     * CIPHER_ROOT下不存在cloudsop_cipher_mode.flag文件时表明是kmc1模式
     *
     * @return 是否是Kmc1模式
     */
    public static boolean isKmc1Mode() {
        // Decided only by whether the flag file exists under CIPHER_ROOT, independent of
        // env.properties and isKmc2Mode.
        File file = new File(CIPHER_ROOT, "cloudsop_cipher_mode.flag");

        return !file.exists();
    }

    /**
     * Rereads the file on every call without caching; an IOException becomes a CipherException
     * carrying its message.
     */
    private static Properties getEnvProperties() throws CipherException {
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(ENV_FILE)) {
            properties.load(in);
        } catch (IOException ex) {
            LOGGER.error("read env.properties error");
            throw new CipherException(ex.getMessage());
        }
        return properties;
    }

    /**
     * kmc初始化
     */
    public static void initKmc(CryptoAPIEx kmcApi) throws AppException {
        long envFilelastModified = -1L;
        if (!ENV_FILE.exists()) {
            LOGGER.error("env.properties file is not exists");
            throw new AppException("env.properties file is not exists");
        } else {
            envFilelastModified = getFilelastModifiedTime(ENV_FILE);
            // Fast path: when already initialised and env.properties has not changed since the
            // last successful init, it returns without taking the lock.
            if (isInitKmc && envFileModifiedTimeByInitKmc == envFilelastModified) {
                return;
            }
        }

        // Everything below runs under the write lock of CipherManagerExtend.LOCK, so it waits for
        // holders of that lock's read lock and excludes other initialisers.
        Lock writeLock = CipherManagerExtend.LOCK.writeLock();
        try {
            writeLock.lock();
            // 是否需要重新init
            if (!isReinitKmc()) {
                // Nothing relevant changed, so only the timestamp is advanced; later calls then
                // take the fast path until the file changes again.
                envFileModifiedTimeByInitKmc = envFilelastModified;
                return;
            }
            LOGGER.info("start init KMC");
            KmcAttributes kmcAttribute;
            Properties properties = getEnvProperties();
            String cipherType = properties.getProperty(ENV_CIPHER_TYPE);
            String keyMode = properties.getProperty(ENV_KEY_MODE);
            kmcAttribute = getKmcAttributes(cipherType, keyMode);
            // If neither key store file of the chosen set exists, the software key mode of the
            // same cipher type is tried; if its files are missing too, the AppException
            // propagates. For example, SMCompatible with KMS but no kms files falls back to the SM
            // software set.
            try {
                checkKsfFileExists(kmcAttribute);
            } catch (AppException appException) {
                kmcAttribute = getKmcAttributes(kmcAttribute.getCipherType(), KMS_DEFAULT);
                checkKsfFileExists(kmcAttribute);
            }

            // May switch to the software set again if initialize fails; the returned set is the
            // one actually in use.
            kmcAttribute = initKmcByApiEx(kmcApi, cipherType, kmcAttribute);

            // Records MD5 digests of the key store files so resetKsf can later detect a changed
            // key store.
            updateKsfFileTime(kmcAttribute);

            kmcAttriInstance = kmcAttribute;
            // The mode and cipher type come from the set actually used, so after a fallback
            // keyStoreMode holds DEFAULT. isReinitKmc therefore sees a mismatch and retries the
            // configured mode the next time env.properties changes.
            keyStoreMode = kmcAttriInstance.getKeyMode();
            cipherTypePath = kmcAttriInstance.getCipherType();
            isInitKmc = true;
            // The timestamp is recorded only once initialisation has succeeded, so a failed
            // attempt is retried on the next call.
            envFileModifiedTimeByInitKmc = envFilelastModified;
            // Refreshes run every hour, the first one hour after the first init; a reinit keeps
            // the same task.
            if (refreshMkMaskTask == null) {
                refreshMkMaskTask = new ScheduledThreadPoolExecutor(1).scheduleAtFixedRate(new RefreshMkMaskTask(), 1,
                        1, TimeUnit.HOURS);
            }
            LOGGER.info("end init KMC, KEY_MODE = {}, CIPHER_TYPE = {}", keyStoreMode, cipherTypePath);
        } catch (CipherException cipherException) {
            // A CipherException from reading env.properties is rethrown as AppException; the
            // finally block releases the write lock on every path.
            LOGGER.error("init kmc read env.properties error");
            throw new AppException(cipherException.getMessage());
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Finalises first; finalizeKmc may return a replacement instance. It then installs the
     * hardware callback and initialises with the set's properties. On AppException it falls back
     * to the software key mode of the requested cipher type and finalises and initialises again,
     * and a second failure propagates.
     */
    private static KmcAttributes initKmcByApiEx(CryptoAPIEx kmcApi, String cipherType, KmcAttributes kmcAttribute)
            throws AppException {
        CryptoAPIEx kmcApiEx = finalizeKmc(kmcApi);
        try {
            if (kmcApiEx == null) {
                LOGGER.error("CryptoAPIEx instance is null");
                throw new AppException("CryptoAPIEx instance is null");
            }
            kmcApiEx.setHardCallBack(new HardwareCallback());
            LOGGER.info("kmcApi set HardCallBack");
            kmcApiEx.initialize(kmcAttribute.getProperties());
        } catch (AppException appEx) {
            LOGGER.warn("init kmc failed cipherType = {}, keyMode = {}", kmcAttribute.getCipherType(),
                    kmcAttribute.getKeyMode());
            kmcAttribute = getKmcAttributes(cipherType, KMS_DEFAULT);
            finalizeAndInitKmc(kmcApiEx, kmcAttribute);
        }
        return kmcAttribute;
    }

    /**
     * True when KMC has not been initialised, when the file's CIPHER_TYPE differs
     * case-insensitively from the last one used, or, for SMCompatible only, when KEYSTORE_MODE
     * differs. With an international type, a KEYSTORE_MODE change from one value to another
     * returns false. A null last value counts as a change.
     */
    private static boolean isReinitKmc() throws CipherException {
        Properties properties = getEnvProperties();
        String cipherType = properties.getProperty(ENV_CIPHER_TYPE);
        String keyMode = properties.getProperty(ENV_KEY_MODE);
        boolean cipherTypeChange = cipherTypePath == null || !cipherTypePath.equalsIgnoreCase(cipherType);
        boolean keyModeChange = keyStoreMode == null || !keyStoreMode.equalsIgnoreCase(keyMode);
        if (!GUOMI_CIPHER_TYPE.equalsIgnoreCase(cipherType)) {
            keyModeChange = false;
        }
        if (isInitKmc && !cipherTypeChange && !keyModeChange) {
            return false;
        }
        return true;
    }

    /**
     * A null or non-SMCompatible type gives the international set; SMCompatible with KMS gives the
     * hardware set, and any other key mode the SM software set. The shared static instances are
     * returned, so digests written into them persist across inits.
     */
    private static KmcAttributes getKmcAttributes(String cipherType, String keyMode) {
        KmcAttributes result;
        if (!GUOMI_CIPHER_TYPE.equalsIgnoreCase(cipherType)) {
            result = GUOJI_SOFT_KEY_ATTRIBUTE;
        } else if (KMS.equalsIgnoreCase(keyMode)) {
            result = GUOMI_HARD_KEY_ATTRIBUTE;
        } else if (KMS_DEFAULT.equalsIgnoreCase(keyMode)) {
            result = GUOMI_SOFT_KEY_ATTRIBUTE;
        } else {
            result = GUOMI_SOFT_KEY_ATTRIBUTE;
        }
        return result;
    }

    /**
     * A finalize failure is only logged because initialize follows; a null API returns without
     * initialising.
     */
    private static void finalizeAndInitKmc(CryptoAPIEx kmcApi, KmcAttributes kmcAttribute) throws AppException {
        if (kmcApi == null) {
            LOGGER.error("CryptoAPIEx instance is null");
            return;
        }
        try {
            kmcApi.finalized();
        } catch (AppException appException) {
            LOGGER.info("Finalize and initKmc KMC appException");
        }
        checkKsfFileExists(kmcAttribute);
        kmcApi.initialize(kmcAttribute.getProperties());
    }

    /**
     * An AppException whose message starts with "Not initialized" counts as harmless and the same
     * instance is returned. Any other failure makes CipherManagerExtend create and register a new
     * instance, which is returned instead.
     */
    private static CryptoAPIEx finalizeKmc(CryptoAPIEx kmcApi) throws AppException {
        if (kmcApi == null) {
            LOGGER.error("CryptoAPIEx instance is null");
            throw new AppException("CryptoAPIEx instance is null");
        }
        try {
            LOGGER.info("start finalized KMC");
            kmcApi.finalized();
            LOGGER.info("end finalized KMC");
        } catch (AppException aex) {
            LOGGER.info("end finalized error: {}", aex.getMessage());
            if (aex.getMessage().startsWith("Not initialized")) {
                return kmcApi;
            }
            CipherManagerExtend.setCryptoAPIExInstance();
            CryptoAPIEx cryptoAPIExInstance = CipherManagerExtend.getCryptoAPIExInstance();
            CipherManagerExtend.setKmcApiInstance(cryptoAPIExInstance);
            return cryptoAPIExInstance;
        }
        return kmcApi;
    }

    private static void checkKsfFileExists(KmcAttributes kmcAttribute) throws AppException {
        // CIPHER_ROOT must be set and non-empty; after that, either the master or the standby file
        // is enough.
        if (CIPHER_ROOT == null || CIPHER_ROOT.length() == 0) {
            LOGGER.error("cipher_root path is null");
            throw new AppException("cipher_root path is null");
        }

        boolean keyFileExists = kmcAttribute.getMasterFile().exists() || kmcAttribute.getStandbyFile().exists();
        if (!keyFileExists) {
            LOGGER.error("kmc master key not exists. cipherType = {}, keyMode = {}", kmcAttribute.getCipherType(),
                    kmcAttribute.getKeyMode());
            throw new AppException("kmc master key not exists.");
        }
    }

    /**
     * Stores MD5 hex digests despite the setter names; a file that is missing keeps its previously
     * recorded digest.
     */
    private static void updateKsfFileTime(KmcAttributes kmcAttribute) {
        if (kmcAttribute.getMasterFile().exists()) {
            String keyFileModifiedTime = getFileMd5(kmcAttribute.getMasterFile());
            kmcAttribute.setKeyFileModifiedTime(keyFileModifiedTime);
        }
        if (kmcAttribute.getStandbyFile().exists()) {
            String standbyKeyFileModifiedTime = getFileMd5(kmcAttribute.getStandbyFile());
            kmcAttribute.setStandbyKeyFileModifiedTime(standbyKeyFileModifiedTime);
        }
    }

    /**
     * On a read error the file name is logged and an empty digest is returned instead of throwing.
     */
    private static String getFileMd5(File file) {
        String md5 = "";
        try (FileInputStream fis = new FileInputStream(file)) {
            md5 = DigestUtils.md5Hex(fis);
        } catch (IOException e) {
            LOGGER.error("getFileMd5 error : " + file.getName());
        }
        return md5;
    }

    /**
     * kmc 资源刷新
     */
    public static void resetKmc(CryptoAPIEx kmcApi) throws AppException {
        // Does nothing until the first successful initKmc has set the attribute set.
        if (kmcAttriInstance == null) {
            LOGGER.warn("kmc is not init");
            return;
        }
        // 检测KSF文件是否存在
        checkKsfFileExists(kmcAttriInstance);
        // The master file is preferred; the standby file is examined only when the master is
        // missing.
        if (kmcAttriInstance.getMasterFile().exists()) {
            resetKsf(true, kmcApi);
        } else if (kmcAttriInstance.getStandbyFile().exists()) {
            resetKsf(false, kmcApi);
        }
    }

    private static void resetKsf(boolean isMasterKsf, CryptoAPIEx kmcApi) throws AppException {
        String keyFilelastModified = "-1";
        String standbyKeyFilelastModified = "-1";
        if (isMasterKsf) {
            keyFilelastModified = getFileMd5(kmcAttriInstance.getMasterFile());
        } else {
            standbyKeyFilelastModified = getFileMd5(kmcAttriInstance.getStandbyFile());
        }
        // Reduces to a single comparison: in the master case, whether the master digest differs
        // from the recorded one; in the standby case, whether the standby digest does. The "-1"
        // starting value of the unused side is never compared.
        boolean needUpdateKsf =
                (!isMasterKsf || !keyFilelastModified.equals(kmcAttriInstance.getKeyFileModifiedTime()))
                        && (isMasterKsf || !standbyKeyFilelastModified
                        .equals(kmcAttriInstance.getStandbyKeyFileModifiedTime()));
        if (!needUpdateKsf) {
            return;
        }
        LOGGER.info("start reset KMC ksf");
        // Clearing the flag defeats initKmc's fast path and makes isReinitKmc return true, forcing
        // a full finalize and initialize under the write lock.
        isInitKmc = false;
        initKmc(kmcApi);
        LOGGER.info("end reset KMC ksf");
    }

    /**
     * Runs "id -u" with the JVM's user.name and reads standard output up to the first newline, so
     * "1000\n" parses to 1000. The pattern rejects an empty name or one containing ! | ; & $ > <
     * backtick, backslash or newline before the name is placed in the command.
     */
    private static int getProcessUserUid() throws AppException {
        String userName = System.getProperty("user.name");
        if (!Pattern.matches("[^!|;&$><`\\\\\\n]+", userName)) {
            throw new AppException("System user.name:" + userName + " is invalid");
        }
        String command = "id -u " + userName;
        StringBuilder userUid = new StringBuilder();
        Process child;
        try {
            child = Runtime.getRuntime().exec(command);
        } catch (IOException e) {
            throw new AppException("get process user uid failed: execute id -u failed");
        }
        try (InputStream in = child.getInputStream()) {
            int ch;
            while ((ch = in.read()) != -1 && ch != '\n') {
                userUid.append(ch - '0');
            }
        } catch (IOException e) {
            throw new AppException("get process user uid failed: get uid failed");
        }
        return Integer.parseInt(userUid.toString());
    }

    /**
     * get kmc version and backup index.
     *
     * @param encrypted
     *     encrypted data
     * @return kmc version and backup index
     */
    public static int getKmcEncryptedVersion(byte[] encrypted, int index, int len) throws CipherException {
        // The length check is against the Base64 text, not the decoded bytes; malformed Base64
        // becomes CipherException.
        if (encrypted == null || encrypted.length < len) {
            LOGGER.error("please Enter the correct encrypted text.");
            throw new CipherException("please Enter the correct encrypted text.");
        }
        try {
            byte[] bytes = Base64.getDecoder().decode(encrypted);
            byte[] kmcVersion = new byte[4];
            // Copies len bytes starting at index into the front of a 4-byte buffer, leaving the
            // rest zero, then converts with KeyManagerUtil.bytesToInt. A len above 4, or a range
            // past the decoded bytes, makes arraycopy throw IndexOutOfBoundsException, which is
            // not caught here.
            System.arraycopy(bytes, index, kmcVersion, 0, len);
            return KeyManagerUtil.bytesToInt(kmcVersion);
        } catch (IllegalArgumentException ex) {
            LOGGER.error("please Enter the correct encrypted text. {}", ex.getMessage());
            throw new CipherException("please Enter the correct encrypted text.");
        }
    }

    /**
     * get key id.
     *
     * @param encrypted
     *     encrypted data
     * @return key id
     */
    public static int getKeyId(byte[] encrypted, int index, int len) throws CipherException {
        // Same extraction as getKmcEncryptedVersion but on the raw bytes, with no Base64 decoding
        // and no length check.
        byte[] keyId = new byte[4];
        System.arraycopy(encrypted, index, keyId, 0, len);
        return KeyManagerUtil.bytesToInt(keyId);
    }

    /**
     * LOCAL maps to SHARE; every other value, null included, is returned unchanged.
     */
    public static KeyType getKeyType(KeyType keyType) {
        if (KeyType.LOCAL.equals(keyType)) {
            return KeyType.SHARE;
        }
        return keyType;
    }

    /**
     * Keys equal the DomainId constant names, which lets getLocalKeyName look up by enum name
     * case-insensitively.
     */
    private static void initLocalKeyName() {
        localKeyname.put("COMMON_DEFAULT", DomainId.COMMON_DEFAULT.getKeyName());
        localKeyname.put("COMMON_LOCAL", DomainId.COMMON_LOCAL.getKeyName());
        localKeyname.put("REDIS_LOCAL", DomainId.REDIS_LOCAL.getKeyName());
        localKeyname.put("REDIS_MGR_REMOTE", DomainId.REDIS_MGR_REMOTE.getKeyName());
        localKeyname.put("REDIS_REMOTE", DomainId.REDIS_REMOTE.getKeyName());
        localKeyname.put("COMMON_REMOTE", DomainId.COMMON_REMOTE.getKeyName());
        localKeyname.put("COMMON_MGR_REMOTE", DomainId.COMMON_MGR_REMOTE.getKeyName());
        localKeyname.put("SERVICE_TOKEN_LOCAL", DomainId.SERVICE_TOKEN_LOCAL.getKeyName());
        localKeyname.put("PROTECT_LOCAL", DomainId.PROTECT_LOCAL.getKeyName());
        localKeyname.put("DATASIGN_LOCAL", DomainId.DATASIGN_LOCAL.getKeyName());
        localKeyname.put("COMMON_SHARED", DomainId.COMMON_SHARED.getKeyName());
        localKeyname.put("REDIS_SHARED", DomainId.REDIS_SHARED.getKeyName());
        localKeyname.put("SERVICE_TOKEN_SHARED", DomainId.SERVICE_TOKEN_SHARED.getKeyName());
        localKeyname.put("AUDITSIGN_LOCAL", DomainId.AUDITSIGN_LOCAL.getKeyName());
    }

    private static void initLocalDomainId() {
        localDomainId.put("COMMON_DEFAULT", DomainId.COMMON_DEFAULT.getDomainId());
        localDomainId.put("COMMON_LOCAL", DomainId.COMMON_LOCAL.getDomainId());
        localDomainId.put("REDIS_LOCAL", DomainId.REDIS_LOCAL.getDomainId());
        localDomainId.put("SERVICE_TOKEN_LOCAL", DomainId.SERVICE_TOKEN_LOCAL.getDomainId());
        localDomainId.put("PROTECT_LOCAL", DomainId.PROTECT_LOCAL.getDomainId());
        localDomainId.put("DATASIGN_LOCAL", DomainId.DATASIGN_LOCAL.getDomainId());
        localDomainId.put("COMMON_SHARED", DomainId.COMMON_SHARED.getDomainId());
        localDomainId.put("REDIS_SHARED", DomainId.REDIS_SHARED.getDomainId());
        localDomainId.put("SERVICE_TOKEN_SHARED", DomainId.SERVICE_TOKEN_SHARED.getDomainId());
        localDomainId.put("REDIS_MGR_REMOTE", DomainId.REDIS_MGR_REMOTE.getDomainId());
        localDomainId.put("REDIS_REMOTE", DomainId.REDIS_REMOTE.getDomainId());
        localDomainId.put("COMMON_REMOTE", DomainId.COMMON_REMOTE.getDomainId());
        localDomainId.put("COMMON_MGR_REMOTE", DomainId.COMMON_MGR_REMOTE.getDomainId());
        localDomainId.put("AUDITSIGN_LOCAL", DomainId.AUDITSIGN_LOCAL.getDomainId());
    }

    public static String getLocalKeyName(String keyName) throws CipherException {
        // Upper-casing with the English locale makes "redis_remote" find REDIS_REMOTE whatever the
        // default locale is; unknown names throw CipherException.
        String newKeyName = localKeyname.get(keyName.toUpperCase(Locale.ENGLISH));
        if (newKeyName == null) {
            LOGGER.error("keyName is error = {}", keyName);
            throw new CipherException("keyName is error");
        }

        return newKeyName;
    }

    public static int getLocalDomainId(String keyName) throws CipherException {
        Integer domainId = localDomainId.get(keyName.toUpperCase(Locale.ENGLISH));
        if (domainId == null) {
            LOGGER.error("keyName is error = {}", keyName);
            throw new CipherException("keyName is error");
        }

        return domainId;
    }

    public static int getDecryptedLocalDomainId(String keyName) throws CipherException {
        // Two steps: the name is translated to its DomainId key name, and that key name's domain
        // id is read from localDomainId, so the translated name must itself be a key there.
        String cloudsopKeyName = getLocalKeyName(keyName.toUpperCase(Locale.ENGLISH));
        return localDomainId.get(cloudsopKeyName.toUpperCase(Locale.ENGLISH));
    }

    public static void checkParam(Object... params) throws CipherException {
        // A call with no arguments passes; a null array or any null element throws.
        // initRomoteDomainId uses this on JSON nodes, where a missing field comes back as null.
        if (params == null) {
            LOGGER.error("Params is null, please check your param");
            throw new CipherException("Params is null, please check your param");
        }
        for (Object param : params) {
            if (param == null) {
                LOGGER.error("Params is null, please check your param");
                throw new CipherException("Params is null, please check your param");
            }
        }
    }

    /**
     * The key has the form tenant&keyName. If the file is missing, its time reads as -1, which
     * matches the initial value, so the empty map is used without loading. A key that is not in
     * the map throws CipherException.
     */
    public static int getRomoteDomainId(String key) throws CipherException {
        long domainIdFilelastModified = getFilelastModifiedTime(REMOTE_DOMAIN_ID_FILE);
        // Same double-checked reload as isKmc2Mode, keyed on the mapping file's modification time.
        if (domainIdFileModifiedTime == domainIdFilelastModified) {
            if (remoteDomainIdMap.get(key) == null) {
                LOGGER.error("cipher_produceName not exit {}", key);
                throw new CipherException("cipher_produceName not exit");
            }
            return remoteDomainIdMap.get(key);
        } else {
            synchronized (OBJ) {
                if (domainIdFileModifiedTime != domainIdFilelastModified) {
                    LOGGER.info("start reset initRomoteDomainId");
                    initRomoteDomainId();
                    // The timestamp advances only after initRomoteDomainId returns, so a throw
                    // leaves it unchanged and the next call retries the load.
                    domainIdFileModifiedTime = domainIdFilelastModified;
                    LOGGER.info("end rest initRomoteDomainId");
                }
            }
        }
        Integer domainId = remoteDomainIdMap.get(key);
        if (domainId == null) {
            LOGGER.error("cipher_produceName not exit {}", key);
            throw new CipherException("cipher_produceName not exit");
        }
        return domainId;
    }

    /**
     * Returns the modification time in milliseconds, or -1 when the attributes cannot be read, for
     * example when the file is missing.
     */
    private static long getFilelastModifiedTime(File file) {
        BasicFileAttributes attrs = null;
        try {
            attrs = Files.readAttributes(file.toPath(), BasicFileAttributes.class);
        } catch (IOException ex) {
            LOGGER.error("get lastModifiedTime error {}", ex.getMessage());
            return -1L;
        }
        return attrs.lastModifiedTime().toMillis();
    }

    private static void initRomoteDomainId() throws CipherException {
        if (!REMOTE_DOMAIN_ID_FILE.exists()) {
            LOGGER.error("domainId file not exists");
            throw new CipherException("Parameter error.");
        }
        JsonNode domains = null;
        // A new map is filled and then replaces the old one, so readers never see it half filled.
        // After a failed parse the old map stays; the caller does not advance the timestamp then,
        // so the next lookup reloads.
        Map<String, Integer> domainIdMap = new ConcurrentHashMap<>();
        try {
            domains = MAPPER.readTree(
                    FileUtils.readFileToString(FileUtils.getFile(DOMAIN_ID_FILE_PATH), StandardCharsets.UTF_8));
        } catch (IOException ex) {
            LOGGER.error("get domains from config error");
            throw new CipherException(ex.getMessage());
        }
        // Walks the root as a JSON array; elements lacking domainID, tenant or keyName are logged
        // and skipped.
        int size = domains.size();
        for (int i = 0; i < size; i++) {
            try {
                CipherUtil
                        .checkParam(domains.get(i).get("domainID"), domains.get(i).get("tenant"),
                                domains.get(i).get("keyName"));
            } catch (CipherException ex) {
                LOGGER.error("initRomoteDomainId domain_mapping.json has null param");
                continue;
            }
            // A tenant of t1 with keyName k1 gives the key "t1&k1"; a later entry with the same
            // key overwrites the earlier one.
            String domainIdKey = domains.get(i).get("tenant").asText() + "&" + domains.get(i).get("keyName").asText();
            // A domainID that cannot be read as a number becomes -1 instead of failing the load.
            Integer domainIdValue = domains.get(i).get("domainID").asInt(-1);
            domainIdMap.put(domainIdKey, domainIdValue);
            LOGGER.info("remoteDomainIdMap size is {}", domainIdMap.size());
        }
        remoteDomainIdMap = domainIdMap;
    }

    public static String getTenantName() throws CipherException {
        // Returns the TENANT_NAME cached by the last isKmc2Mode reload; a missing property leaves
        // it null, and this throws.
        if (tenantName == null) {
            LOGGER.error("TENANT_NAME is null");
            throw new CipherException("TENANT_NAME is null");
        }
        return tenantName;
    }

    public static Map<String, String> getKeyName() throws CipherException {
        // Uses its own timestamp, separate from isKmc2Mode's. It returns the live shared map
        // rather than a copy, so callers see later updates.
        if (!ENV_FILE.exists()) {
            LOGGER.error("env.properties is not exist");
            throw new CipherException("env.properties is not exist");
        }
        long envFilelastModified = getFilelastModifiedTime(ENV_FILE);
        if (kmcEnvFileModifiedTime == envFilelastModified) {
            return CipherUtil.productParamMap;
        } else {
            synchronized (OBJ) {
                if (kmcEnvFileModifiedTime != envFilelastModified) {
                    LOGGER.info("start read envs and nodeList");
                    getProductParams();
                    kmcEnvFileModifiedTime = envFilelastModified;
                    LOGGER.info("end read envs and nodeList");
                }
            }
        }
        return productParamMap;
    }

    private static void getProductParams() throws CipherException {
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(ENV_FILE)) {
            properties.load(in);
        } catch (IOException e) {
            LOGGER.error("read env.properties error");
            throw new CipherException("read env.properties error");
        }
        // This local variable shadows the static field, so this method never changes what
        // getTenantName returns.
        String tenantName = properties.getProperty("TENANT_NAME");
        if (tenantName == null) {
            LOGGER.error("TENANT_NAME is not exist");
            throw new CipherException("TENANT_NAME is not exist");
        }
        // The comparison is exact and case-sensitive: only "manager" gets redis_mgr_remote, and
        // every other tenant gets redis_remote.
        String keyName = "manager".equals(tenantName) ? "redis_mgr_remote" : "redis_remote";

        // Entries are overwritten in place; the map is never cleared.
        productParamMap.put("keyName", keyName);
        productParamMap.put("productName", tenantName);
    }

    public static String getCipherType() {
        // Returns the environment's CIPHER_TYPE from class load until the first successful
        // initKmc, and afterwards the cipher type held by the set in use; the static block sets
        // none on the international set.
        return cipherTypePath;
    }
}
