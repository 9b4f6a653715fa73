/*
 * Switches the library between its cipher environments, then checks the V2 operations in each. A
 * switch rewrites env.properties with a later modification time and creates or removes the flag
 * file. Setup rebuilds the key home and adds common_shared.ksf. It also writes a cipher root
 * holding a random master key store and a domain mapping that ties tenants and key names to domain
 * ids. Every test calls mode before anything else, because the environment is state shared by the
 * whole process and JUnit does not fix the order of tests.
 */
package com.huawei.paas.encrypt.cbb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.apache.commons.io.FileUtils;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The V2 operations in the three environments: KMC2 (CIPHER_MODE=KMC), KMC1 (neither KMC nor the
 * CloudSOP flag file) and CLOUDSOP (the flag file); the key store is the KMC stand-in's.
 */
public class CipherManagerV2Test {
  /**
   * CIPHER_ROOT and APP_ROOT must be set in the environment. new File(null) throws
   * NullPointerException, so the class fails to load without them.
   */
  private static final File CIPHER_ROOT = new File(System.getenv("CIPHER_ROOT"));

  private static final File ENV = new File(System.getenv("APP_ROOT"), "envs/env.properties");

  private static final File FLAG = new File(CIPHER_ROOT, "cloudsop_cipher_mode.flag");

  private static final byte[] PLAIN = "v2-secret".getBytes(StandardCharsets.UTF_8);

  /**
   * This is the base for the forced modification times. Each mode call adds 10 seconds, so every
   * rewrite looks newer even when two writes fall within the file system's timestamp resolution.
   */
  private static long envTime = 1_000_000L;

  @BeforeClass
  public static void environment() throws Exception {
    KeyHome.initKeys();
    KeyManager.generateWorkKey(KeyHome.file("base.ksf"), null, KeyHome.file("common_shared.ksf"));
    FileUtils.deleteDirectory(CIPHER_ROOT);
    // The key store content is random. The retry test saves these bytes and writes them back, so
    // the same store returns.
    byte[] keyStore = new byte[256];
    new java.security.SecureRandom().nextBytes(keyStore);
    FileUtils.writeByteArrayToFile(new File(CIPHER_ROOT, "master/master.ksf"), keyStore);
    // Domain 21 is tenant manager and 22 is tenant other, both on common_remote, and 7 is manager
    // on redis_mgr_remote. Because mode writes TENANT_NAME=manager, the calls below that pass a
    // null tenant get the manager entries.
    FileUtils.write(new File(CIPHER_ROOT, "domain_mapping.json"),
        "[{\"domainID\": 21, \"tenant\": \"manager\", \"keyName\": \"common_remote\"},"
            + " {\"domainID\": 22, \"tenant\": \"other\", \"keyName\": \"common_remote\"},"
            + " {\"domainID\": 7, \"tenant\": \"manager\", \"keyName\": \"redis_mgr_remote\"}]",
        StandardCharsets.UTF_8);
  }

  /** Rewrites env.properties with a new modification time, which is how the library sees a change. */
  private static void mode(String cipherMode, boolean cloudsopFlag) throws Exception {
    // Every call replaces the whole file with just these two entries.
    FileUtils.write(ENV, "CIPHER_MODE=" + cipherMode + "\nTENANT_NAME=manager\n", StandardCharsets.UTF_8);
    envTime += 10_000L;
    ENV.setLastModified(envTime);
    // The return values are ignored on purpose. createNewFile returns false if the flag already
    // exists and delete returns false if it is absent, and either way the wanted state holds.
    if (cloudsopFlag) {
      FLAG.createNewFile();
    } else {
      FLAG.delete();
    }
  }

  private static int domainOf(byte[] kmcCipherText) {
    // The Base64 text is decoded and a big-endian int is read at offset 8, big-endian being
    // ByteBuffer's default order.
    return ByteBuffer.wrap(Base64.getDecoder().decode(kmcCipherText)).getInt(8);
  }

  @Test
  public void kmc2EncryptsDecryptsAndMacsThroughTheKeyStore() throws Exception {
    // Under CIPHER_MODE=KMC, _local names encrypt into the fixed local domain. reEncryptV2 gives
    // different text that still decrypts to the same value, and a MAC verifies only with the same
    // text and key name.
    mode("KMC", false);
    CipherManager manager = CipherManager.getInstance();
    byte[] encrypted = manager.encryptV2(PLAIN, KeyType.SHARE, "common_local");
    assertEquals(DomainId.COMMON_LOCAL.getDomainId(), domainOf(encrypted));
    assertArrayEquals(PLAIN, manager.decryptV2(encrypted, KeyType.SHARE, "common_local"));
    byte[] reEncrypted = manager.reEncryptV2(encrypted, KeyType.SHARE, "common_local");
    assertFalse(new String(reEncrypted).equals(new String(encrypted)));
    assertArrayEquals(PLAIN, manager.decryptV2(reEncrypted, KeyType.SHARE, "common_local"));
    char[] text = manager.encryptV2("chars".toCharArray(), KeyType.SHARE, "redis_local");
    assertArrayEquals("chars".toCharArray(), manager.decryptV2(text, KeyType.SHARE, "redis_local"));

    byte[] mac = manager.hmacByteV2("to sign".toCharArray(), "datasign_local");
    assertTrue(manager.hmacVerifyV2(mac, "to sign".toCharArray(), "datasign_local"));
    assertFalse(manager.hmacVerifyV2(mac, "to sign!".toCharArray(), "datasign_local"));
    assertFalse(manager.hmacVerifyV2(mac, "to sign".toCharArray(), "protect_local"));
    char[] macText = manager.hmacCharV2("to sign".toCharArray(), "datasign_local");
    assertTrue(manager.hmacVerifyV2(macText, "to sign".toCharArray(), "datasign_local"));

    try {
      // encryptV2 refuses a _remote key name with this message; remote names go through
      // encryptRemoteV2.
      manager.encryptV2(PLAIN, KeyType.SHARE, "common_remote");
      fail("a REMOTE key name");
    } catch (CipherException e) {
      assertEquals("keyName is error, Please use a correct keyName", e.getMessage());
    }
  }

  @Test
  public void remoteEncryptionTakesTheDomainOfTheTenant() throws Exception {
    mode("KMC", false);
    CipherManager manager = CipherManager.getInstance();
    // KeyMode.DEFAULT with a null tenant falls back to TENANT_NAME=manager, so the mapping gives
    // 21. Naming tenant other gives 22.
    byte[] encrypted = manager.encryptRemoteV2(PLAIN, KeyType.SHARE, KeyMode.DEFAULT, "common_remote", null);
    assertEquals(21, domainOf(encrypted));
    assertArrayEquals(PLAIN, manager.decryptV2(encrypted, KeyType.SHARE, "common_remote"));
    assertEquals(22, domainOf(manager.encryptRemoteV2(PLAIN, KeyType.SHARE, KeyMode.KMC, "common_remote", "other")));
    try {
      // A tenant missing from the mapping fails, and so does the CLOUDSOP key mode under
      // CIPHER_MODE=KMC.
      manager.encryptRemoteV2(PLAIN, KeyType.SHARE, KeyMode.KMC, "common_remote", "nobody");
      fail("a tenant that the mapping file does not hold");
    } catch (CipherException e) {
      assertEquals("cipher_produceName not exit", e.getMessage());
    }
    try {
      manager.encryptRemoteV2(PLAIN, KeyType.SHARE, KeyMode.CLOUDSOP, "common_remote", null);
      fail("CLOUDSOP mode in a KMC environment");
    } catch (CipherException e) {
      assertEquals("The encryption mode cannot be matched.", e.getMessage());
    }

    // Domain 7 shows that JedisCipherManager encrypts under the redis_mgr_remote entry of tenant
    // manager.
    char[] password = JedisCipherManager.encrypt("redis-password".toCharArray());
    assertEquals(7, domainOf(new String(password).getBytes(StandardCharsets.UTF_8)));
    assertArrayEquals("redis-password".toCharArray(), JedisCipherManager.decrypt(password));
  }

  @Test
  public void aFailedReinitIsRetriedOnTheNextCall() throws Exception {
    // The first call loads the key store. The store file is then swapped for a folder and
    // env.properties is touched, so the next call reloads and fails. Once the bytes are restored,
    // the following call must reload again and work, instead of staying failed.
    mode("KMC", false);
    CipherManager manager = CipherManager.getInstance();
    manager.encryptV2(PLAIN, KeyType.SHARE, "common_local");
    File master = new File(CIPHER_ROOT, "master/master.ksf");
    byte[] keyStore = FileUtils.readFileToByteArray(master);
    master.delete();
    master.mkdir();
    mode("KMC", false);
    try {
      manager.encryptV2(PLAIN, KeyType.SHARE, "common_local");
      fail("the key store is a folder");
    } catch (CipherException e) {
      assertEquals("No key store file found", e.getMessage());
    }
    master.delete();
    FileUtils.writeByteArrayToFile(master, keyStore);
    byte[] encrypted = manager.encryptV2(PLAIN, KeyType.SHARE, "common_local");
    assertArrayEquals(PLAIN, manager.decryptV2(encrypted, KeyType.SHARE, "common_local"));
  }

  @Test
  public void kmc1UsesTheLocalDomains() throws Exception {
    // With CIPHER_MODE=NONE and no flag, the ciphertext carries DomainId.COMMON_REMOTE, not the 22
    // that the mapping gives tenant other.
    mode("NONE", false);
    CipherManager manager = CipherManager.getInstance();
    byte[] encrypted = manager.encryptRemoteV2(PLAIN, KeyType.SHARE, KeyMode.KMC, "common_remote", "other");
    assertEquals(DomainId.COMMON_REMOTE.getDomainId(), domainOf(encrypted));
    assertArrayEquals(PLAIN, manager.decryptV2(encrypted, KeyType.SHARE, "common_remote"));
  }

  @Test
  public void cloudsopUsesTheLocalKeyFiles() throws Exception {
    // With the flag present, LOCAL encryption returns raw bytes whose first big-endian int is 1,
    // byte 3 being 1 as in the version-1 format. The version-1 decrypt opens them with
    // common_shared, the key file made in setup. The char form starts with the eight hex digits
    // 00000001.
    mode("NONE", true);
    CipherManager manager = CipherManager.getInstance();
    byte[] encrypted = manager.encryptV2(PLAIN, KeyType.LOCAL, "common_local");
    assertEquals(1, ByteBuffer.wrap(encrypted).getInt(0));
    assertArrayEquals(PLAIN, manager.decrypt(encrypted, KeyType.SHARE, "common_shared"));
    assertArrayEquals(PLAIN, manager.decryptV2(encrypted, KeyType.LOCAL, "common_local"));
    char[] text = manager.encryptV2("chars".toCharArray(), KeyType.LOCAL, "common_local");
    assertTrue(new String(text).startsWith("00000001"));
    assertArrayEquals("chars".toCharArray(), manager.decryptV2(text, KeyType.LOCAL, "common_local"));

    // In this environment a MAC verifies its own text and rejects other text.
    byte[] hash = manager.hmacByteV2("to sign".toCharArray(), "datasign_local");
    assertTrue(manager.hmacVerifyV2(hash, "to sign".toCharArray(), "datasign_local"));
    assertFalse(manager.hmacVerifyV2(hash, "other".toCharArray(), "datasign_local"));
  }
}
