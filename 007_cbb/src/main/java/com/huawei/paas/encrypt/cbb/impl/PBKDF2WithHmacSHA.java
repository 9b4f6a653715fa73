package com.huawei.paas.encrypt.cbb.impl;

import com.huawei.paas.encrypt.cbb.CipherUtil;
import com.huawei.paas.encrypt.cbb.CommonUtil;
import com.huawei.paas.encrypt.cbb.KeyException;

import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 基于PBKDF2WithHmacSHA算法的公共算法类.
 */
public final class PBKDF2WithHmacSHA
{
    /**
     * Shared PBKDF2 core. The alg name passed to SecretKeyFactory selects the HMAC variant.
     */
    private static final Logger LOG = LogManager.getLogger(PBKDF2WithHmacSHA.class);

    /**
     * the iteration number of pbkdf2.
     */
    public static final int KEYGEN_ITERATION = 2048;

    /**
     * the salt length for pbkdf2
     */
    public static final int KEYGEN_SALTLEN = 32;

    /**
     * the key length made by pbkdf2
     */
    public static final int KEYGEN_KEYLEN = 256;

    private PBKDF2WithHmacSHA()
    {
    }

    /**
     * generate the key by pbkdf2
     * 
     * @param alg
     *            the hash algorithm
     * @param keymaterial
     *            the owned material
     * @param salt
     *            the salt value
     * @param iteration
     *            the iteration of pbkdf2
     * @param keylen
     *            the key length
     * @return the key generated
     * @throws KeyException
     *             e
     */
    public static Key generateKey(final String alg, final byte[] keymaterial, final byte[] salt,
                                  final int iteration, final int keylen)
            throws KeyException
    {
        try
        {
            // PBEKeySpec takes a char[] password, so the byte material is converted first.
            final char[] material = CipherUtil.encodeEncryptedText(keymaterial);

            // keylen is in bits. For example, 256 yields a 32-byte key.
            final PBEKeySpec keySpec = new PBEKeySpec(material, salt, iteration, keylen);
            final SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(alg);
            final SecretKey seckey = secretKeyFactory.generateSecret(keySpec);
            // The spec keeps its own copy of the password, so that copy is wiped as soon as the
            // secret exists.
            keySpec.clearPassword();
            byte[] seckeyByte;
            synchronized (seckey)
            {
                seckeyByte = seckey.getEncoded();
            }

            // SecretKeySpec copies the bytes, so wiping seckeyByte afterwards leaves aeskey
            // intact.
            final Key aeskey = new SecretKeySpec(seckeyByte, "AES");
            CipherUtil.clearArray(seckeyByte);
            CommonUtil.clearSecret(seckey);
            return aeskey;
        }
        catch (final NoSuchAlgorithmException e)
        {
            LOG.error("no key generate algorithm. {}", e.getMessage());
            throw new KeyException("no key generate algorithm.");
        }
        catch (final InvalidKeySpecException e)
        {
            LOG.error("no pbkdf2 key spec. {}", e.getMessage());
            throw new KeyException("no pbkdf2 key spec.");
        }
    }

    /**
     * hash with pbkdf2
     * 
     * @param alg
     *            the hash algorithm
     * @param iteration
     *            the iteration of hash
     * @param keylen
     *            the length of hash value
     * @param material
     *            the hash object
     * @param salt
     *            the salt of the hash value
     * @return the hash value
     * @throws KeyException
     *             the error when make key
     */
    public static byte[] passwordHash(final String alg, final int iteration,
                                      final int keylen, final char[] material, final byte[] salt)
            throws KeyException
    {
        try
        {
            // Output length is keylen / 8 bytes, for example 32 bytes for 256.
            final PBEKeySpec keySpec = new PBEKeySpec(material, salt, iteration, keylen);
            final SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(alg);
            final SecretKey seckey = secretKeyFactory.generateSecret(keySpec);
            byte[] seckeyByte;
            synchronized (seckey)
            {
                seckeyByte = seckey.getEncoded();
            }
            keySpec.clearPassword();
            CommonUtil.clearSecret(seckey);
            // The raw hash is not wiped here, so the caller owns the returned array.
            return seckeyByte;
        }
        catch (final NoSuchAlgorithmException e)
        {
            LOG.error("no hash algorithm. {}", e.getMessage());
            throw new KeyException("no hash algorithm.");
        }
        catch (final InvalidKeySpecException e)
        {
            LOG.error("no pbkdf2 key spec. {}", e.getMessage());
            throw new KeyException("no pbkdf2 key spec.");
        }
    }
}
