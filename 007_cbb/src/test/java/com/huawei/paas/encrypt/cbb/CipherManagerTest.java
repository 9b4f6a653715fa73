/*
 * Builds one key home before all tests and checks that KeyUtils and both cipher managers
 * round-trip strings, chars, bytes and files with its keys. The key home holds InitKey's base.ksf
 * and work.ksf, plus a root.key and an app.key made from it. Version 0 is given the key names base
 * and work, and version 1 the names root and app. Encrypting with explicit key files goes through
 * version 1. The tests share these key files and never rewrite them, so each test relies on the
 * class setup having run first.
 */
package com.huawei.paas.encrypt.cbb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.apache.commons.io.FileUtils;
import org.junit.BeforeClass;
import org.junit.Test;

import com.huawei.paas.encrypt.cbb.impl.CipherManager2;
import com.huawei.paas.encrypt.cbb.impl.CipherManagerExtend;
import com.huawei.paas.encrypt.cbb.impl.KeyManagerUtil;
import com.huawei.paas.encrypt.cbb.impl.PBKDF2WithHmacSHA1;

/**
 * KeyUtils and the version-0 and version-1 cipher managers on the key files of the key home:
 * base.ksf and work.ksf from InitKey, root.key and app.key in the version-1 names.
 */
public class CipherManagerTest {
  private static final byte[] PLAIN = "pass-word-12345".getBytes(StandardCharsets.UTF_8);

  @BeforeClass
  public static void keys() throws Exception {
    KeyHome.initKeys();
    // root.key has to be written first, because the work key on the next line is generated from
    // it.
    KeyManager.generateRootKey(null, KeyHome.file("root.key"));
    KeyManager.generateWorkKey(KeyHome.file("root.key"), null, KeyHome.file("app.key"));
  }

  @Test
  public void keyUtilsRoundTripsWithTheKeyFiles() {
    // The ciphertext must not contain the plain word, and decrypt must return the exact string.
    // The char[] and byte[] overloads are checked the same way.
    String encrypted = KeyUtils.encrypt("plain text");
    assertFalse(encrypted.contains("plain"));
    assertEquals("plain text", KeyUtils.decrypt(encrypted));
    assertArrayEquals("chars".toCharArray(), KeyUtils.decrypt(KeyUtils.encrypt("chars".toCharArray())));
    assertArrayEquals(PLAIN, KeyUtils.decrypt(KeyUtils.encrypt(PLAIN)));
  }

  @Test
  public void keyUtilsEncryptsAndDecryptsFiles() throws Exception {
    // encryptFile writes its output next to the source with a .enc suffix, so data.txt gives
    // data.txt.enc.
    File plain = KeyHome.file("data.txt");
    FileUtils.write(plain, "line one\nline two\n", StandardCharsets.UTF_8);
    File encrypted = KeyUtils.encryptFile(plain);
    assertEquals(new File(plain.getPath() + ".enc"), encrypted);
    assertFalse(FileUtils.readFileToString(encrypted, StandardCharsets.UTF_8).contains("line"));
    File decrypted = KeyUtils.decryptFile(encrypted);
    assertEquals("line one\nline two\n", FileUtils.readFileToString(decrypted, StandardCharsets.UTF_8));
    // Decrypting a file that was never encrypted returns null, not an exception.
    assertEquals(null, KeyUtils.decryptFile(plain));
  }

  @Test
  public void instancesByVersion() throws Exception {
    // getInstance maps version 0 to CipherManagerExtend and version 1 to CipherManager2. Version 2
    // throws a CipherException whose message names the number.
    assertTrue(CipherManager.getInstance(0) instanceof CipherManagerExtend);
    assertTrue(CipherManager.getInstance(1) instanceof CipherManager2);
    try {
      CipherManager.getInstance(2);
      fail("no version 2");
    } catch (CipherException e) {
      assertEquals("Unsupported version : 2", e.getMessage());
    }
  }

  @Test
  public void passwordHashesMatchInBothVersions() throws Exception {
    // Both versions run the same checks. Two encodings of one password differ, yet each still
    // matches the password and a one-letter case change does not.
    for (int version = 0; version <= 1; version++) {
      CipherManager manager = CipherManager.getInstance(version);
      byte[] hash = manager.encodePasswordByte("secret".toCharArray());
      assertTrue(manager.matchPasswordByte(hash, "secret".toCharArray()));
      assertFalse(manager.matchPasswordByte(hash, "Secret".toCharArray()));
      assertFalse(Arrays.equals(hash, manager.encodePasswordByte("secret".toCharArray())));

      // A version-1 hash is built by hand to show that both managers accept it. Bytes 0 to 2 are
      // zero and byte 3 is 1. The 16-byte salt starts at offset 4 and the PBKDF2-HMAC-SHA1 output
      // at offset 20, so the array is 20 plus the hash length.
      byte[] salt = KeyManagerUtil.generatSecureRandom(16);
      byte[] sha1 = PBKDF2WithHmacSHA1.passwordHash("secret".toCharArray(), salt);
      byte[] version1 = new byte[20 + sha1.length];
      version1[3] = 1;
      System.arraycopy(salt, 0, version1, 4, 16);
      System.arraycopy(sha1, 0, version1, 20, sha1.length);
      assertTrue(manager.matchPasswordByte(version1, "secret".toCharArray()));

      // The char form of the hash must verify through matchPasswordChar, just as the byte form
      // does.
      char[] hashText = manager.encodePasswordChar("secret".toCharArray());
      assertTrue(manager.matchPasswordChar(hashText, "secret".toCharArray()));
    }
  }

  @Test
  public void encryptsByKeyTypeAndName() throws Exception {
    // Version 0 uses the InitKey file names: ROOT with base, SHARE and APP with work.
    CipherManager extend = CipherManager.getInstance(0);
    for (Object[] key : new Object[][] {{KeyType.ROOT, "base"}, {KeyType.SHARE, "work"}, {KeyType.APP, "work"}}) {
      byte[] encrypted = extend.encrypt(PLAIN, (KeyType) key[0], (String) key[1]);
      assertArrayEquals(PLAIN, extend.decrypt(encrypted, (KeyType) key[0], (String) key[1]));
    }
    char[] text = extend.encrypt("chars".toCharArray(), KeyType.APP, "work");
    assertArrayEquals("chars".toCharArray(), extend.decrypt(text, KeyType.APP, "work"));

    // Version 1 uses root and app, the files written in the class setup.
    CipherManager version1 = CipherManager.getInstance(1);
    for (Object[] key : new Object[][] {{KeyType.ROOT, "root"}, {KeyType.SHARE, "app"}, {KeyType.APP, "app"}}) {
      byte[] encrypted = version1.encrypt(PLAIN, (KeyType) key[0], (String) key[1]);
      assertArrayEquals(PLAIN, version1.decrypt(encrypted, (KeyType) key[0], (String) key[1]));
    }
    try {
      // A key name that climbs out of the key home with ../ is refused with the message "Invalid
      // file path.".
      version1.encrypt(PLAIN, KeyType.APP, "../app");
      fail("a key name that climbs out of the key home");
    } catch (CipherException e) {
      assertEquals("Invalid file path.", e.getMessage());
    }
  }

  @Test
  public void encryptsByKeyFilesAndRefusesOtherFormats() throws Exception {
    // The two-file overload uses base.ksf with work.ksf, and the one-file overload uses base.ksf
    // alone. Each ciphertext is decrypted with the same overload and files that produced it.
    File base = KeyHome.file("base.ksf");
    File work = KeyHome.file("work.ksf");
    CipherManager manager = CipherManager.getInstance(1);
    byte[] encrypted = manager.encrypt(PLAIN, base, work);
    assertArrayEquals(PLAIN, manager.decrypt(encrypted, base, work));
    assertArrayEquals(PLAIN, manager.decrypt(manager.encrypt(PLAIN, base), base));
    char[] text = manager.encrypt("chars".toCharArray(), base, work);
    assertArrayEquals("chars".toCharArray(), manager.decrypt(text, base, work));

    // Byte 3 holds the format number, 1 as in the hand-built hash above. Setting it to 9 makes
    // decrypt refuse the data with "version not match.".
    encrypted[3] = 9;
    try {
      manager.decrypt(encrypted, base, work);
      fail("another format");
    } catch (CipherException e) {
      assertEquals("version not match.", e.getMessage());
    }
  }
}
