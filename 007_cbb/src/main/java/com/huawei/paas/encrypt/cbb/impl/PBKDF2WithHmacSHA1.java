package com.huawei.paas.encrypt.cbb.impl;

import com.huawei.paas.encrypt.cbb.KeyException;

import java.security.Key;

/**
 * 基于PBKDF2WithHmacSHA1算法的公共算法类.
 * 
 */
public final class PBKDF2WithHmacSHA1
{

    /**
     * the version of the generateKey method
     */
    public static final int KEYGEN_VERSION = 1;

    /**
     * Callers tell this variant apart from the SHA-256 one (KEYGEN_VERSION 2) through
     * KEYGEN_VERSION 1.
     */
    private static final String ALGORITHM = "PBKDF2WithHmacSHA1";

    /**
     * Fixed hashing parameters. Changing them changes every hash, so previously stored hashes stop
     * matching.
     */
    private static final int PHASH_ITERATION = 50000;

    private static final int PHASH_KEYLEN = 256;

    private PBKDF2WithHmacSHA1()
    {
    }

    /**
     * generate the key by pbkdf2
     * 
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
    public static Key generateKey(final byte[] keymaterial, final byte[] salt,
                                  final int iteration, final int keylen)
            throws KeyException
    {
        // Unlike passwordHash, the iteration count and key length come from the caller.
        return PBKDF2WithHmacSHA.generateKey(ALGORITHM, keymaterial, salt, iteration, keylen);
    }

    /**
     * hash with pbkdf2
     * 
     * @param material
     *            the hash object
     * @param salt
     *            the salt of the hash value
     * @return the hash value
     * @throws KeyException
     *             the error when make key
     */
    public static byte[] passwordHash(final char[] material, final byte[] salt)
            throws KeyException
    {
        // Produces a 32-byte hash from 50000 iterations.
        return PBKDF2WithHmacSHA.passwordHash(ALGORITHM,
                                              PHASH_ITERATION,
                                              PHASH_KEYLEN,
                                              material,
                                              salt);
    }
}
