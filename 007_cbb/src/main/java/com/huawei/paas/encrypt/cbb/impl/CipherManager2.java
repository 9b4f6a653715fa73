/*
 * Hashes and checks passwords with salted PBKDF2, and encrypts or decrypts data with AES-CBC keys
 * read from key files. A password hash is a 4-byte hash tag, then a 16-byte salt, then the hash. A
 * ciphertext is a 4-byte format tag, then the 4-byte key sequence used, then the AES output. The
 * KeyType methods map a key name to root, share or work key files under the DefaultEnvUtil
 * directories and pass the work to the File overloads. Each char[] overload converts through
 * CipherUtil and calls its byte[] twin, and decryption asks KeyManager for the key by the sequence
 * stored in the ciphertext.
 */
package com.huawei.paas.encrypt.cbb.impl;

import com.huawei.paas.encrypt.cbb.CipherException;
import com.huawei.paas.encrypt.cbb.CipherUtil;
import com.huawei.paas.encrypt.cbb.KeyException;
import com.huawei.paas.encrypt.cbb.KeyManager;
import com.huawei.paas.encrypt.cbb.KeyType;

import java.io.File;
import java.security.Key;
import java.util.Arrays;

import org.apache.servicecomb.foundation.common.utils.FileUtils;

/**
 * Declares no fields of its own beyond the static constants below, so each method works only from
 * its arguments, the key files and those constants.
 */
public class CipherManager2 extends CipherManagerExtend {

  /**
   * Format tag written at the front of every ciphertext from the encrypt overloads; the decrypt
   * overloads reject any input whose first four bytes differ from it, through checkVersionMatch.
   */
  private static final byte[] VERSION = new byte[] {0, 0, 0, 1};

  /**
   * Tag of the older password hash format: matchPasswordByte still accepts it and then recomputes
   * with PBKDF2WithHmacSHA1, but encodePasswordByte never writes it.
   */
  private static final byte[] HASH_VERSION1 = new byte[] {0, 0, 0, 1};

  /**
   * Tag put in front of every new password hash; on a match it selects PBKDF2WithHmacSHA256.
   */
  private static final byte[] HASH_VERSION2 = new byte[] {0, 0, 0, 2};

  /**
   * The salt follows the 4-byte tag, so the hash starts at offset 4 + 16 = 20.
   */
  private static final int SALTLEN = 16;

  /**
   * Appended to every key name to form a file name, and also to the literal root for the root key
   * file paired with share and work keys.
   */
  private static final String KEY_FILE_SUFFIX = ".key";

  /**
   * Null or empty passwords are rejected before any salt is drawn. A fresh random salt on each
   * call means the same password hashed twice gives different bytes, so stored hashes can only be
   * checked through matchPasswordByte, not compared directly.
   */
  @Override
  public byte[] encodePasswordByte(char[] text) throws CipherException {
    if ((text == null) || text.length == 0) {
      throw new CipherException("empty input.");
    }
    try {

      byte[] salt = KeyManagerUtil.generatSecureRandom(SALTLEN);
      byte[] hash = PBKDF2WithHmacSHA256.passwordHash(text, salt);
      // With a 32-byte hash, for example, this gives 4 + 16 + 32 = 52 bytes.
      byte[] result = new byte[HASH_VERSION2.length + salt.length + hash.length];
      System.arraycopy(HASH_VERSION2, 0, result, 0, HASH_VERSION2.length);
      System.arraycopy(salt, 0, result, HASH_VERSION2.length, salt.length);
      System.arraycopy(hash, 0, result, HASH_VERSION2.length + salt.length, hash.length);

      return result;
    } catch (KeyException e) {
      // Key errors from hashing are rethrown as CipherException with the same message, so callers
      // handle a single exception type.
      throw new CipherException(e.getMessage());
    }
  }

  /**
   * Splits the stored bytes by the layout encodePasswordByte writes, rehashes the text with the
   * stored salt using the algorithm the tag selects, and compares the two hashes.
   */
  @Override
  public boolean matchPasswordByte(byte[] encrypted, char[] text) throws CipherException {
    if ((text == null) || text.length == 0) {
      throw new CipherException("empty plain input.");
    }

    // Input must be longer than the 20 bytes of tag and salt so that at least one hash byte
    // remains; exactly 20 bytes is rejected here.
    if ((encrypted == null) || (encrypted.length <= SALTLEN + HASH_VERSION2.length)) {
      throw new CipherException("encrypted not valid.");
    }

    try {

      byte[] salt = new byte[SALTLEN];
      byte[] version = new byte[HASH_VERSION2.length];
      // The hash is whatever follows the salt, so 52 bytes of input leave 52 - 4 - 16 = 32 hash
      // bytes.
      byte[] hash = new byte[encrypted.length - SALTLEN - HASH_VERSION2.length];

      System.arraycopy(encrypted, 0, version, 0, HASH_VERSION2.length);
      System.arraycopy(encrypted, HASH_VERSION2.length, salt, 0, SALTLEN);
      System.arraycopy(encrypted, HASH_VERSION2.length + SALTLEN, hash, 0, hash.length);


      byte[] target;
      if (Arrays.equals(version, HASH_VERSION2)) {
        target = PBKDF2WithHmacSHA256.passwordHash(text, salt);

      } else if (Arrays.equals(version, HASH_VERSION1)) {
        target = PBKDF2WithHmacSHA1.passwordHash(text, salt);
      } else {
        // An unknown tag counts as a mismatch rather than an error, so the caller gets false
        // instead of an exception.
        return false;
      }

      // Also false when the stored hash length differs from the length of the freshly computed
      // one.
      return Arrays.equals(hash, target);
    } catch (KeyException e) {
      throw new CipherException(e.getMessage());
    }
  }

  /**
   * encode plain text and get char
   *
   * @param text
   * @return
   */
  @Override
  public char[] encodePasswordChar(char[] text) throws CipherException {
    // The text is validated inside encodePasswordByte, and CipherUtil then turns the binary hash
    // into the returned chars.
    byte[] encryptedBytes = encodePasswordByte(text);
    return CipherUtil.encodeEncryptedText(encryptedBytes);
  }

  /**
   * match encryted byte with plain text
   *
   * @param encrypted
   * @param text
   * @return
   */
  @Override
  public boolean matchPasswordChar(char[] encrypted, char[] text) throws CipherException {
    if ((text == null) || text.length == 0) {
      throw new CipherException("empty plain input.");
    }

    // Only the encoded length is checked here (more than 16 chars); the decoded byte layout is
    // checked again by matchPasswordByte.
    if ((encrypted == null) || (encrypted.length <= SALTLEN)) {
      throw new CipherException("empty encrypted input.");
    }


    byte[] encryptedBytes = CipherUtil.decodeEncryptedText(encrypted);
    return matchPasswordByte(encryptedBytes, text);
  }

  @Override
  public byte[] encrypt(byte[] plain, KeyType type, String keyName) throws CipherException {
    // Comparison is by identity, so any other type, including null, takes the work key path.
    if (type == KeyType.ROOT) {
      return encryptByRootKey(plain, keyName);
    } else if (type == KeyType.SHARE) {
      return encryptByShareKey(plain, keyName);
    } else {
      return encryptByAppKey(plain, keyName);
    }
  }

  /**
   * Here the key name is itself the root key file name: keyName root reads root.key in the root
   * key home. The path check must pass before the File is built.
   */
  private byte[] encryptByRootKey(byte[] plain, String keyName) throws CipherException {
    File dir = new File(DefaultEnvUtil.getRootKeyHome());
    if (!FileUtils.isSafePath(dir.getPath(), keyName)) {
      throw new CipherException("Invalid file path.");
    }

    File rootFile = new File(dir, keyName + KEY_FILE_SUFFIX);
    // delegate
    return encrypt(plain, rootFile);

  }

  private byte[] encryptByShareKey(byte[] plain, String keyName)
      throws CipherException {
    File dir = new File(DefaultEnvUtil.getRootKeyHome());
    if (!FileUtils.isSafePath(dir.getPath(), keyName)) {
      throw new CipherException("Invalid file path.");
    }

    // Share keys sit in the same directory as the root key, and root.key is used as the root
    // whatever keyName is.
    File rootFile = new File(dir, "root" + KEY_FILE_SUFFIX);
    File shareFile = new File(dir, keyName + KEY_FILE_SUFFIX);
    // delegate
    return encrypt(plain, rootFile, shareFile);
  }

  private byte[] encryptByAppKey(byte[] plain, String keyName) throws CipherException {
    File dir = new File(DefaultEnvUtil.getRootKeyHome());
    File rootFile = new File(dir, "root" + KEY_FILE_SUFFIX);

    File appdir = new File(DefaultEnvUtil.getWorkKeyHome());
    // Unlike the root and share paths, this check also receives the work key home, where the work
    // key file is then built.
    if (!FileUtils.isSafePath(dir.getPath(), keyName, appdir.getPath())) {
      throw new CipherException("Invalid file path.");
    }
    File appFile = new File(appdir, keyName + KEY_FILE_SUFFIX);

    // delegate
    return encrypt(plain, rootFile, appFile);
  }

  @Override
  public char[] encrypt(char[] plain, KeyType type, String keyName)
      throws CipherException {
    if ((plain == null) || plain.length == 0) {
      throw new CipherException("empty plain. ");
    }
    // char[] to byte[]
    byte[] plainBytes = CipherUtil.encodeNoPadding(plain);

    // Goes through the byte[] KeyType overload, so text and binary data use the same key-file
    // selection.
    byte[] encryptedBytes = encrypt(plainBytes, type, keyName);

    return CipherUtil.encodeEncryptedText(encryptedBytes);
  }

  @Override
  public byte[] decrypt(byte[] encrypted, KeyType type, String keyName) throws CipherException {

    // Uses the same ROOT, SHARE and fallback mapping as encrypt, so data must be decrypted with
    // the type and key name it was encrypted with.
    if (type == KeyType.ROOT) {
      return decryptByRootKey(encrypted, keyName);
    } else if (type == KeyType.SHARE) {
      return decryptByShareKey(encrypted, keyName);
    } else {
      return decryptByAppKey(encrypted, keyName);
    }

  }

  /**
   * Builds the same key file as encryptByRootKey, after the same path check.
   */
  private byte[] decryptByRootKey(byte[] encrypted, String keyName) throws CipherException {
    File dir = new File(DefaultEnvUtil.getRootKeyHome());
    if (!FileUtils.isSafePath(dir.getPath(), keyName)) {
      throw new CipherException("Invalid file path.");
    }

    File rootFile = new File(dir, keyName + KEY_FILE_SUFFIX);
    // delegate
    return decrypt(encrypted, rootFile);
  }

  private byte[] decryptByShareKey(byte[] plain, String keyName)
      throws CipherException {
    File dir = new File(DefaultEnvUtil.getRootKeyHome());
    if (!FileUtils.isSafePath(dir.getPath(), keyName)) {
      throw new CipherException("Invalid file path.");
    }

    File rootFile = new File(dir, "root" + KEY_FILE_SUFFIX);
    File shareFile = new File(dir, keyName + KEY_FILE_SUFFIX);
    // delegate
    return decrypt(plain, rootFile, shareFile);
  }

  /**
   * Mirrors encryptByAppKey: root.key from the root key home, and the named file from the work key
   * home after the three-argument path check.
   */
  private byte[] decryptByAppKey(byte[] encrypted, String keyName) throws CipherException {
    File dir = new File(DefaultEnvUtil.getRootKeyHome());
    File rootFile = new File(dir, "root" + KEY_FILE_SUFFIX);

    File appdir = new File(DefaultEnvUtil.getWorkKeyHome());
    if (!FileUtils.isSafePath(dir.getPath(), keyName, appdir.getPath())) {
      throw new CipherException("Invalid file path.");
    }

    File appFile = new File(appdir, keyName + KEY_FILE_SUFFIX);

    // delegate
    return decrypt(encrypted, rootFile, appFile);
  }



  @Override
  public char[] decrypt(char[] encrypted, KeyType type, String keyName) throws CipherException {
    if ((encrypted == null) || encrypted.length == 0) {
      throw new CipherException("empty plain. ");
    }

    // This is the reverse of encrypt(char[], KeyType, String): decode the text to bytes, decrypt,
    // then turn the plain bytes back into chars.
    byte[] encryptedBytes = CipherUtil.decodeEncryptedText(encrypted);

    byte[] plainBytes = decrypt(encryptedBytes, type, keyName);

    return CipherUtil.decodePlainText(plainBytes);

  }

  /**
   * encrypt with rootkey
   *
   * @param plain
   * @param rootkey
   * @return VERSION + SEQUENCE KEY + ENCRYPTED DATA
   */
  @Override
  public byte[] encrypt(byte[] plain, File rootkey) throws CipherException {
    if ((plain == null) || plain.length == 0) {
      throw new CipherException("empty input.");
    }

    if ((rootkey == null) || (!rootkey.isFile())) {
      throw new CipherException("rootkey not valid.");
    }

    Key key;
    int sequenceInt;
    try {
      // The newest sequence in the file is chosen for each encryption and written into the output,
      // so decrypt can ask for that same key by number.
      sequenceInt = KeyManager.getLatestVersion(rootkey) ;

      key = KeyManager.readRootKey(rootkey, sequenceInt);

      byte[] encrypted = AESCipherCBC.encrypt(plain, key);

      // The 8 bytes are the two 4-byte header fields; for example, a 48-byte AES output gives a
      // 56-byte result.
      byte[] result = new byte[8 + encrypted.length];

      byte[] sequenceBytes = KeyManagerUtil.intToBytes(sequenceInt);

      // VERSION + SEQUENCE KEY + ENCRYPTED DATA
      System.arraycopy(VERSION, 0, result, 0, KeyManagerUtil.KEYLEN_SEQUENCE_START);
      // KEYLEN_SEQUENCE_START is reused as the copy length, which is correct only because it and
      // the length of intToBytes output (KEYLEN_INT) are both 4.
      System.arraycopy(sequenceBytes, 0, result, KeyManagerUtil.KEYLEN_SEQUENCE_START,
          KeyManagerUtil.KEYLEN_SEQUENCE_START);
      System.arraycopy(encrypted, 0, result, KeyManagerUtil.KEYLEN_SEQUENCE_START * 2,
          encrypted.length);

      return result;
    } catch (KeyException e) {
      throw new CipherException(e.getMessage());
    }
  }

  /**
   * encrypt plain data with workkey, using P(rootkey) and workkey file
   *
   * @param plain
   * @param rootkey root key file
   * @param workkey work key file
   * @return VERSION + SEQUENCE KEY + ENCRYPTED DATA
   * @throws CipherException
   */
  @Override
  public byte[] encrypt(byte[] plain, File rootkey, File workkey) throws CipherException {

    if ((plain == null) || plain.length == 0) {
      throw new CipherException("empty input.");
    }

    if ((rootkey == null) || (!rootkey.isFile())) {
      throw new CipherException("rootkey not valid.");
    }

    if ((workkey == null) || (!workkey.isFile())) {
      throw new CipherException("workkey not valid.");
    }

    Key key;
    int sequenceInt;
    try {

      // Unlike the root key overload, the sequence comes from the work key file, and readWorkKey
      // needs both files to produce the key.
      sequenceInt = KeyManager.getLatestVersion(workkey) ;
      // type is work key
      key = KeyManager.readWorkKey(rootkey, workkey, sequenceInt);

      byte[] encrypted = AESCipherCBC.encrypt(plain, key);

      byte[] result = new byte[8 + encrypted.length];

      byte[] sequenceBytes = KeyManagerUtil.intToBytes(sequenceInt);

      // VERSION + SEQUENCE KEY + ENCRYPTED DATA
      System.arraycopy(VERSION, 0, result, 0, KeyManagerUtil.KEYLEN_SEQUENCE_START);
      System.arraycopy(sequenceBytes, 0, result, KeyManagerUtil.KEYLEN_SEQUENCE_START,
          KeyManagerUtil.KEYLEN_SEQUENCE_START);
      System.arraycopy(encrypted, 0, result, KeyManagerUtil.KEYLEN_SEQUENCE_START * 2,
          encrypted.length);

      return result;
    } catch (KeyException e) {
      throw new CipherException(e.getMessage());
    }
  }

  /**
   * encrypt plain data with rootkey
   *
   * @param plain
   * @param rootkey
   * @return VERSION + SEQUENCE KEY + ENCRYPTED DATA
   */
  @Override
  public char[] encrypt(char[] plain, File rootkey) throws CipherException {
    if ((plain == null) || plain.length == 0) {
      throw new CipherException("empty plain. ");
    }
    // char[] to byte[]
    byte[] plainBytes = CipherUtil.encodeNoPadding(plain);

    // The rootkey file is only validated in the byte[] overload, after the text has been
    // converted.
    byte[] encryptedBytes = encrypt(plainBytes, rootkey);

    return CipherUtil.encodeEncryptedText(encryptedBytes);
  }

  /**
   * encrypt plain data with workkey, using P(rootkey) and workkey file
   *
   * @param plain
   * @param rootkey
   * @param workkey
   * @return VERSION + SEQUENCE KEY + ENCRYPTED DATA
   * @throws CipherException
   */
  @Override
  public char[] encrypt(char[] plain, File rootkey, File workkey) throws CipherException {
    if ((plain == null) || plain.length == 0) {
      throw new CipherException("empty plain. ");
    }
    // char[] to byte[]
    byte[] plainBytes = CipherUtil.encodeNoPadding(plain);

    byte[] encryptedBytes = encrypt(plainBytes, rootkey, workkey);

    return CipherUtil.encodeEncryptedText(encryptedBytes);
  }

  /**
   * decrypt encrypted data with rootkey, using P(rootkey) .
   *
   * @param encrypted
   * @param rootkey
   * @return origin plain
   */
  @Override
  public byte[] decrypt(byte[] encrypted, File rootkey) throws CipherException {
    // Input shorter than the 8-byte header is rejected; exactly 8 bytes passes and leaves an empty
    // ciphertext for AESCipherCBC.
    if ((encrypted == null) || encrypted.length < 8) {
      throw new CipherException("empty input.");
    }

    if ((rootkey == null) || (!rootkey.isFile())) {
      throw new CipherException("rootkey not valid.");
    }

    try {
      // Version(4) + KeyVersion(4) + Data
      byte[] algversion = new byte[4];
      byte[] keyversion = new byte[4];
      byte[] encryptedtext = new byte[encrypted.length - 8];
      System.arraycopy(encrypted, 0, algversion, 0, 4);
      System.arraycopy(encrypted, 4, keyversion, 0, 4);
      System.arraycopy(encrypted, 8, encryptedtext, 0, encryptedtext.length);

      // Runs before any key file is read, so input in another format fails early with version not
      // match.
      checkVersionMatch(VERSION, algversion);

      // Read as a big-endian int, the ByteBuffer default, which matches how intToBytes wrote it
      // during encryption.
      int keyversioni = KeyManagerUtil.bytesToInt(keyversion);

      // get the key
      Key mapkeyvalue = KeyManager.readRootKey(rootkey, keyversioni);

      byte[] plain = AESCipherCBC.decrypt(encryptedtext, mapkeyvalue);

      return plain;

    } catch (KeyException e) {
      throw new CipherException(e.getMessage());
    }


  }

  /**
   * decrypt encrypted data with workkey, using P(rootkey) and workkey file
   *
   * @param encrypted
   * @param rootkey root key file
   * @param workkey work key file
   * @return origin plain
   * @throws CipherException
   */
  @Override
  public byte[] decrypt(byte[] encrypted, File rootkey, File workkey) throws CipherException {
    if ((encrypted == null) || encrypted.length < 8) {
      throw new CipherException("empty input.");
    }

    if ((rootkey == null) || (!rootkey.isFile())) {
      throw new CipherException("rootkey not valid.");
    }

    if ((workkey == null) || (!workkey.isFile())) {
      throw new CipherException("workkey not valid.");
    }

    try {
      // Version(4) + KeyVersion(4) + Data
      byte[] algversion = new byte[4];
      byte[] keyversion = new byte[4];
      byte[] encryptedtext = new byte[encrypted.length - 8];
      System.arraycopy(encrypted, 0, algversion, 0, 4);
      System.arraycopy(encrypted, 4, keyversion, 0, 4);
      System.arraycopy(encrypted, 8, encryptedtext, 0, encryptedtext.length);

      checkVersionMatch(VERSION, algversion);

      int keyversioni = KeyManagerUtil.bytesToInt(keyversion);

      // get the key
      Key mapkey = KeyManager.readWorkKey(rootkey, workkey, keyversioni);
      byte[] result = AESCipherCBC.decrypt(encryptedtext, mapkey);

      return result;

    } catch (KeyException e) {
      throw new CipherException(e.getMessage());
    }

  }

  /**
   * decrypt encrypted text with rootkey, using P(rootkey).
   *
   * @param encrypted
   * @param rootkey root key file
   * @return origin plain
   * @throws CipherException
   */
  @Override
  public char[] decrypt(char[] encrypted, File rootkey) throws CipherException {
    if ((encrypted == null) || encrypted.length == 0) {
      throw new CipherException("empty plain. ");
    }

    byte[] encryptedBytes = CipherUtil.decodeEncryptedText(encrypted);

    byte[] plainBytes = decrypt(encryptedBytes, rootkey);

    return CipherUtil.decodePlainText(plainBytes);
  }

  /**
   * decrypt encrypted text with workkey, using P(rootkey) and workkey file.
   *
   * @param encrypted
   * @param rootkey root key file
   * @param workKey work key file
   * @return
   */
  @Override
  public char[] decrypt(char[] encrypted, File rootkey, File workKey) throws CipherException {
    if ((encrypted == null) || encrypted.length == 0) {
      throw new CipherException("empty plain. ");
    }

    // The workKey file is validated in the byte[] overload after decoding, so a bad encoding fails
    // before the key files are checked.
    byte[] encryptedBytes = CipherUtil.decodeEncryptedText(encrypted);

    byte[] plainBytes = decrypt(encryptedBytes, rootkey, workKey);

    return CipherUtil.decodePlainText(plainBytes);
  }

  /**
   * Checks the lengths, then each byte, and stops at the first difference; it returns normally on
   * a match and otherwise throws, so callers use no result.
   */
  private void checkVersionMatch(byte[] v1, byte[] v2) throws CipherException {
    if (v1.length != v2.length) {
      throw new CipherException("version not match.");
    }

    for (int i = 0; i < v1.length; i++) {
      if (v1[i] != v2[i]) {
        throw new CipherException("version not match.");
      }
    }
  }

}
