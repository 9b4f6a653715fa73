/*
 * AES in CBC mode with PKCS5 padding, where encrypt puts a fresh 16-byte IV in front of the
 * ciphertext and decrypt splits that same layout apart again. Each call builds its own Cipher, and
 * any failure is rethrown as CipherException carrying only the original message.
 */
package com.huawei.paas.encrypt.cbb.impl;

import com.huawei.paas.encrypt.cbb.CipherException;

import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;

public class AESCipherCBC {
    private static final String ALGORITHM = "AES/CBC/PKCS5Padding";
    private static final int IV_LEN = 16;

    public static byte[] encrypt(byte[] plainBytes, Key enckey) throws CipherException {
        try {
            Cipher cipher = Cipher.getInstance(ALGORITHM);
            byte[] iv = KeyManagerUtil.generatSecureRandom(IV_LEN);
            IvParameterSpec ivparam = new IvParameterSpec(iv);
            cipher.init(Cipher.ENCRYPT_MODE, enckey, ivparam);
            byte[] encoded = cipher.doFinal(plainBytes);
            // Output is IV then ciphertext; a 20-byte input pads to 32 bytes, giving a 48-byte
            // result.
            byte[] result = new byte[IV_LEN + encoded.length];
            System.arraycopy(iv, 0, result, 0, IV_LEN);
            System.arraycopy(encoded, 0, result, IV_LEN, encoded.length);
            return result;
        } catch (Exception e) {
            throw new CipherException(e.getMessage());
        }
    }

    public static byte[] decrypt(byte[] encryptedBytes, Key enckey) throws CipherException {
        try {
            Cipher cipher = Cipher.getInstance(ALGORITHM);
            byte[] iv = new byte[IV_LEN];
            // Input shorter than 16 bytes makes this length negative, and the resulting exception
            // surfaces as CipherException.
            byte[] encrypted = new byte[encryptedBytes.length - IV_LEN];
            System.arraycopy(encryptedBytes, 0, iv, 0, IV_LEN);
            System.arraycopy(encryptedBytes, IV_LEN, encrypted, 0, encrypted.length);
            IvParameterSpec ivparam = new IvParameterSpec(iv);
            cipher.init(Cipher.DECRYPT_MODE, enckey, ivparam);
            return cipher.doFinal(encrypted);
        } catch (Exception e) {
            throw new CipherException(e.getMessage());
        }
    }
}
