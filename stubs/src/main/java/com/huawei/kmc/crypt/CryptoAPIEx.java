/*
 * Stand-in for the native key-management library (KMC), which is not available. It does real
 * AES and HMAC, with keys derived from the bytes of the key-store file it is initialised with and
 * from the domain: the same key-store file gives the same keys.
 */
package com.huawei.kmc.crypt;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import com.huawei.kmc.common.AppException;
import com.huawei.kmc.common.IHardwareCallback;

/**
 * Ciphertext is Base64 text of: format (4 bytes), key id (4), domain id (4), IV (16), then the
 * AES/CBC data, the ints big-endian. An HMAC is the Base64 text of an HMAC-SHA256.
 */
public class CryptoAPIEx {
  private static final int FORMAT = 0x4B4D4301;

  private static final int CURRENT_KEY_ID = 1;

  private static final int HEADER = 28;

  private byte[] masterKey;

  private IHardwareCallback hardwareCallback;

  public void setHardCallBack(IHardwareCallback callback) {
    this.hardwareCallback = callback;
  }

  /**
   * Reads the key store named by primary_key_store_file, or by standby_key_store_file when the
   * first cannot be read.
   */
  public synchronized void initialize(Properties properties) throws AppException {
    for (String name : new String[] {"primary_key_store_file", "standby_key_store_file"}) {
      Object path = properties.get(name);
      if (path != null && new File(path.toString()).isFile()) {
        try {
          masterKey = MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(new File(path.toString()).toPath()));
          return;
        } catch (IOException | GeneralSecurityException e) {
          throw new AppException("Failed to read key store " + path + ": " + e.getMessage());
        }
      }
    }
    throw new AppException("No key store file found");
  }

  public synchronized void finalized() throws AppException {
    checkInitialized();
    Arrays.fill(masterKey, (byte) 0);
    masterKey = null;
  }

  public void refreshMkMask() throws AppException {
    checkInitialized();
  }

  public byte[] getKeyByID(int domainId, int keyId) throws AppException {
    return derive("key:" + domainId + ":" + keyId);
  }

  public byte[] encrypt(int domainId, byte[] plain) throws AppException {
    byte[] iv = new byte[16];
    new SecureRandom().nextBytes(iv);
    byte[] data = aes(Cipher.ENCRYPT_MODE, getKeyByID(domainId, CURRENT_KEY_ID), iv, plain);
    ByteBuffer out = ByteBuffer.allocate(HEADER + data.length).putInt(FORMAT).putInt(CURRENT_KEY_ID)
        .putInt(domainId).put(iv).put(data);
    return Base64.getEncoder().encode(out.array());
  }

  public byte[] decrypt(int domainId, byte[] encrypted) throws AppException {
    ByteBuffer in;
    try {
      in = ByteBuffer.wrap(Base64.getDecoder().decode(encrypted));
    } catch (IllegalArgumentException e) {
      throw new AppException("Invalid cipher text");
    }
    if (in.remaining() <= HEADER || in.getInt() != FORMAT) {
      throw new AppException("Invalid cipher text");
    }
    int keyId = in.getInt();
    if (in.getInt() != domainId) {
      throw new AppException("Cipher text is not of domain " + domainId);
    }
    byte[] iv = new byte[16];
    in.get(iv);
    byte[] data = new byte[in.remaining()];
    in.get(data);
    return aes(Cipher.DECRYPT_MODE, getKeyByID(domainId, keyId), iv, data);
  }

  public byte[] hmac(int domainId, byte[] data) throws AppException {
    return Base64.getEncoder().encode(mac(derive("hmac:" + domainId), data));
  }

  /**
   * The SM3 HMAC of the native library; the stand-in computes the same HMAC as hmac.
   */
  public byte[] hmacV2(int domainId, byte[] data) throws AppException {
    return hmac(domainId, data);
  }

  public boolean hmacVerify(int domainId, byte[] data, byte[] hmacData) throws AppException {
    return MessageDigest.isEqual(hmac(domainId, data), hmacData);
  }

  private synchronized byte[] derive(String purpose) throws AppException {
    checkInitialized();
    return mac(masterKey, purpose.getBytes(StandardCharsets.UTF_8));
  }

  private void checkInitialized() throws AppException {
    if (masterKey == null) {
      throw new AppException("Not initialized");
    }
  }

  private static byte[] mac(byte[] key, byte[] data) throws AppException {
    try {
      Mac mac = Mac.getInstance("HmacSHA256");
      mac.init(new SecretKeySpec(key, "HmacSHA256"));
      return mac.doFinal(data);
    } catch (GeneralSecurityException e) {
      throw new AppException(e.getMessage());
    }
  }

  private static byte[] aes(int mode, byte[] key, byte[] iv, byte[] data) throws AppException {
    try {
      Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
      cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
      return cipher.doFinal(data);
    } catch (GeneralSecurityException e) {
      throw new AppException("Failed to " + (mode == Cipher.ENCRYPT_MODE ? "encrypt" : "decrypt") + ": "
          + e.getMessage());
    }
  }
}
