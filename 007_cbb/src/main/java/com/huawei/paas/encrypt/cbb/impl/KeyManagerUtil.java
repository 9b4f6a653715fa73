package com.huawei.paas.encrypt.cbb.impl;

import com.huawei.paas.encrypt.cbb.CipherException;
import com.huawei.paas.encrypt.cbb.CipherManager;
import com.huawei.paas.encrypt.cbb.CommonUtil;
import com.huawei.paas.encrypt.cbb.KeyException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

import org.apache.commons.io.FileUtils;

/**
 * Builds and checks key files. Each key is a 1024-byte block ending in the SHA-256 digest of its
 * first 992 bytes, and a file holds 1 to 16 such blocks.
 */
public final class KeyManagerUtil {
  // version
  public static final byte[] FILE_VERSION = new byte[] {1, 0, 0, 0};

  /**
   * Also the offset of the key version inside a key block, and the width of each ciphertext header
   * field.
   */
  public static final int KEYLEN_SEQUENCE_START = 4;

  public static final int KEYLEN_INT = 4;

  public static final int KEYLEN_DIGEST = 32;

  // max key data len, use 512 bytes
  public static final int KEYLEN_KEYMATIRIAL = 512;

  // one byte more than the largest accepted key file (16 keys of 1024 bytes)
  private static final int MAX_BUFFER_SIZE = 16385;

  /**
   * These offsets follow generateNewKey's write order: material length at 52, encrypted flag at
   * 56, 71 reserved bytes from 57, and material from 128.
   */
  public static final int KEYLEN_KEYLEN_START = 52;

  public static final int KEYLEN_KEYMATIRIAL_START = 128;

  public static final int KEYLEN_PAD_START = 57;

  public static final int KEYLEN_PADLEN = 71;

  public static final int KEYLEN_ALGLEN_START = 8;

  public static final int KEYLEN_TOTAL = 1024;

  public static final int KEY_COUNT = 16;


  private KeyManagerUtil() {

  }

  /**
   * generate random data with special length
   *
   * @param len
   * @return
   */
  public static byte[] generatSecureRandom(int len) {
    SecureRandom random = new SecureRandom();

    byte[] result = new byte[len];

    random.nextBytes(result);

    return result;
  }

  /**
   * sha256
   * @param input
   * @return
   */
  public static byte[] sha256(byte[] input) {
    try {
      MessageDigest md = MessageDigest.getInstance("SHA-256");
      return md.digest(input);
    } catch (NoSuchAlgorithmException e) {
      // Returns an empty array instead of throwing when SHA-256 is unavailable.
      return new byte[0];
    }
  }

  /**
   * generate new root key
   *
   * @param version
   * @return
   */
  public static byte[] generateNewRootKey(int version) {
    // first generate raw materials
    byte[] materialRandom = KeyManagerUtil.generatSecureRandom(KEYLEN_KEYMATIRIAL);

    // build the unencrypted key data
    return generateNewKey(version, materialRandom, false);
  }

  /**
   * generate work key with root key
   *
   * @param version
   * @param rootkey
   * @return
   * @throws CipherException
   */
  public static byte[] generateNewWorkKey(int version, File rootkey) throws CipherException {
    byte[] materialRandom = KeyManagerUtil.generatSecureRandom(KEYLEN_KEYMATIRIAL);

    // encrypt the data
    byte[] materialRandomEncrypted = CipherManager.getInstance()
        .encrypt(materialRandom, rootkey);

    // The stored material is the root-key ciphertext of the random bytes, including its 8-byte
    // header, and the flag marks it as encrypted.
    return generateNewKey(version, materialRandomEncrypted, true);
  }

  /**
   * generate raw key data with special materials
   *
   * @param version key version
   * @param material matenial
   * @param encrypted whether the material is encrypted
   * @return
   */
  public static byte[] generateNewKey(int version, byte[] material, boolean encrypted) {
    // file version array
    byte[] fileVersionBytes = FILE_VERSION;

    // Key version array
    byte[] versionBytes = KeyManagerUtil.intToBytes(version + 1);

    // Key algorithm name
    byte[] algNameBytes = KeyManagerUtil.intToBytes(2);

    // Key algorithm derivation iteration depth
    byte[] algIterationBytes = KeyManagerUtil.intToBytes(2048);

    // Key algorithm derivation key length
    byte[] algKeylenBytes = KeyManagerUtil.intToBytes(256);

    // KDF algorithm salt
    byte[] algSalt = KeyManagerUtil.generatSecureRandom(32);

    // Boolean flag for whether encrypt or not
    byte[] materialEncrypted = KeyManagerUtil.booleanToBytes(encrypted);

    // Length of the key material
    byte[] materialLength = KeyManagerUtil.intToBytes(material.length);

    // Length of the header plus the key material
    int contentLen = KEYLEN_KEYMATIRIAL_START + material.length;

    // Content is always 992 bytes: 128 header bytes, the material, then this padding. For 512
    // bytes of material this is 1024 - 640 - 32 = 352. Material over 864 bytes makes it negative.
    int paddingLen = KEYLEN_TOTAL - contentLen - KEYLEN_DIGEST;

    byte[] padding = new byte[paddingLen];

    // fill 0 to the padding
    Arrays.fill(padding, (byte) 0);

    // reserved 71 bytes
    byte[] padding2 = new byte[KEYLEN_PADLEN];
    Arrays.fill(padding2, (byte) 0);

    // content
    byte[] content = new byte[KEYLEN_TOTAL - KEYLEN_DIGEST];

    // Field sizes 4+4+4+4+4+32+4+1+71 put the material at byte 128. The key version is stored as
    // version + 1, so 0 becomes 1.
    concat(content,
        fileVersionBytes,
        versionBytes ,
        algNameBytes,
        algIterationBytes,
        algKeylenBytes,
        algSalt,
        materialLength,
        materialEncrypted,
        padding2,
        material,
        padding);


    // digest
    byte[] digest = sha256(content);

    byte[] result = new byte[KEYLEN_TOTAL];

    concat(result, content, digest);

    return result;

  }

  /**
   * out must be at least as long as all sources together; items are written back to back from
   * index 0.
   */
  private static void concat(byte[] out, byte[]... src) {
    int len = 0;
    for (byte[] item : src) {
      System.arraycopy(item, 0, out, len, item.length);
      len += item.length;
    }
  }

  /**
   * Big-endian, as ByteBuffer defaults to; bytesToInt reads the first 4 bytes in the same order.
   */
  public static byte[] intToBytes(int val) {
    return ByteBuffer.allocate(KEYLEN_INT)
        .putInt(val)
        .array();
  }

  public static byte[] booleanToBytes(boolean b) {
    return b ? new byte[] {1} : new byte[] {0};
  }

  public static int bytesToInt(byte[] val) {
    return ByteBuffer.wrap(val)
        .getInt();
  }

  /**
   * write content to key file
   */
  public static void writeKeyFile(byte[] content, File file) throws KeyException {
    FileOutputStream out = null;
    try {
      // openOutputStream creates missing parent directories and truncates an existing file.
      out = FileUtils.openOutputStream(file);
      out.write(content);
    } catch (IOException e) {
      throw new KeyException("write key file failed.");
    } finally {
      CommonUtil.close(out);
    }

  }

  /**
   * read key file content
   *
   * @param file
   * @return
   * @throws KeyException
   */
  public static byte[] readKeyFile(File file) throws KeyException {

    FileInputStream in = null;
    try {

      if (!org.apache.servicecomb.foundation.common.utils.FileUtils.isSafePath(file.getPath())) {
        throw new KeyException("the key file directory is invalid.");
      }

      in = new FileInputStream(file);

      // One byte beyond the 16-block maximum, so an oversized file reads more than 16384 bytes and
      // then fails checkKeys.
      byte[] buffer = new byte[MAX_BUFFER_SIZE];

      int len = in.read(buffer);

      // An empty file makes read return -1, which is rejected here.
      if (len <= 0) {
        throw new KeyException("key file is not valid.");
      }

      byte[] result = new byte[len];
      System.arraycopy(buffer, 0, result, 0, len);
      return result;
    } catch (IOException e) {
      throw new KeyException("read key file failed.");
    } finally {
      CommonUtil.close(in);
    }
  }

  /**
   * check the keys is valid
   *
   * @param keys
   * @return 到底有多少个KEY
   */
  public static int checkKeys(byte[] keys) throws KeyException {

    //length >= 1024 && length <= 1024 *16;
    if (!((keys.length >= KeyManagerUtil.KEYLEN_TOTAL) && keys.length
        <= KeyManagerUtil.KEYLEN_TOTAL * KeyManagerUtil.KEY_COUNT)) {
      // Accepts 1024 to 16384 bytes. A length that is not a multiple of 1024 leaves a remainder
      // under 1024 after recursion and fails here.
      throw new KeyException("invalid key length.");
    }
    // check digest
    if (keys.length == KeyManagerUtil.KEYLEN_TOTAL) {

      byte[] content = new byte[KeyManagerUtil.KEYLEN_TOTAL - KeyManagerUtil.KEYLEN_DIGEST];

      System.arraycopy(keys, 0, content, 0, content.length);

      byte[] digest = sha256(content);

      for (int i = 0; i < digest.length; i++) {
        if (keys[content.length + i] != digest[i]) {
          throw new KeyException("invalid key digest.");
        }
      }

      return 1;
    } else {
      byte[] other = new byte[keys.length - KeyManagerUtil.KEYLEN_TOTAL];
      System.arraycopy(keys, KeyManagerUtil.KEYLEN_TOTAL, other, 0, other.length);

      // Counts one block and checks the rest, so 3072 bytes returns 3.
      return 1 + checkKeys(other);
    }

  }

  /**
   *
   * @param key
   * @return version bytes len is KEYLEN_INT
   */
  public static byte[] getKeyVersionBytes(byte[] key) {
    byte[] version = new byte[KeyManagerUtil.KEYLEN_INT];
    // Reads bytes 4 to 7 of the first block, where generateNewKey stores the key version.
    System.arraycopy(key, KeyManagerUtil.KEYLEN_SEQUENCE_START, version, 0, KeyManagerUtil.KEYLEN_INT);
    return version;
  }

  public static int getKeyVersionInt(byte[] key) {
    byte[] version = getKeyVersionBytes(key);
    return KeyManagerUtil.bytesToInt(version);
  }


}
