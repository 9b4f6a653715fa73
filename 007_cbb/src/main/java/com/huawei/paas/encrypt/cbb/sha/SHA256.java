/*
 * Computes SHA-256 digests and HMAC-SHA256 codes of char-array input, turning the chars into bytes
 * with EncryptTool.decodePlainText and the result bytes back into chars with
 * EncryptTool.encodeEncryptedText; both methods reject null or empty input and rethrow any failure
 * as EncryptException.
 */
package com.huawei.paas.encrypt.cbb.sha;

import com.huawei.paas.encrypt.cbb.EncryptException;
import com.huawei.paas.encrypt.cbb.EncryptTool;

import java.security.Key;
import java.security.MessageDigest;

import javax.crypto.Mac;

/**
 * SHA256算法
 * 
 */
public final class SHA256 {
    /**
     * 摘要算法
     */
    private static final String DIGEST_ALGORITHM = "SHA-256";
    
    /**
     * MAC算法
     */
    private static final String MAC_ALGORITHM = "HmacSHA256";
    
    /**
     * 摘要，生成摘要后不可恢复
     * @param plain 要摘要的字符串
     * @return 返回摘要结果字符串
     * @throws EncryptException 计算异常
     */
    public static char[] digest(char[] plain) throws EncryptException {
        // An empty array is rejected instead of returning the digest of zero bytes.
        if (plain == null || plain.length == 0) {
            throw new EncryptException("Invalid parameters.");
        }
        try {
            byte[] plainBytes = EncryptTool.decodePlainText(plain);
            MessageDigest md = MessageDigest.getInstance(DIGEST_ALGORITHM);
            // SHA-256 always yields 32 bytes, whatever the input length.
            byte[] digestBytes = md.digest(plainBytes);
            return EncryptTool.encodeEncryptedText(digestBytes);
        } catch (Exception e) {
            // The catch also turns NoSuchAlgorithmException into the one checked type callers
            // handle.
            throw new EncryptException(e);
        }
    }
    
    /**
     * MAC（Message Authentication Codes，消息认证码）算法提供消息完整性保护
     * @param plain 明文
     * @param key 密钥
     * @return MAC散列字符串
     * @throws EncryptException 运算异常
     */
    public static char[] mac(char[]plain, Key key) throws EncryptException {
        if (plain == null || plain.length == 0 || key == null) {
            throw new EncryptException("Invalid parameters.");
        }

        try {
            byte[] plainBytes = EncryptTool.decodePlainText(plain);
            // A new Mac per call shares no state between callers; init must precede doFinal, and
            // an unsuitable key fails there and is wrapped below.
            Mac mac = Mac.getInstance(MAC_ALGORITHM);
            mac.init(key);
            byte[] digestBytes = mac.doFinal(plainBytes);
            return EncryptTool.encodeEncryptedText(digestBytes);
        } catch (Exception e) {
            throw new EncryptException(e);
        }
    }
}
