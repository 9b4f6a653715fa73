/*
 * Checks SHA256 and EncryptTool against the JDK's own SHA-256 and HmacSHA256, computed on the same
 * padded bytes that the tools hash. Also checks the KeyManager helpers that write, read and vet
 * files of the key home.
 */
package com.huawei.paas.encrypt.cbb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.Key;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Mac;

import org.junit.Test;

import com.huawei.paas.encrypt.cbb.sha.SHA256;

/**
 * EncryptTool with SHA256, and the KeyManager file helpers.
 */
public class ToolsTest {
  /** SHA256 works on the text as EncryptTool encodes it: UTF-8, zero-padded to 16 bytes. */
  private static final byte[] ABC = Arrays.copyOf("abc".getBytes(StandardCharsets.UTF_8), 16);

  @Test
  public void sha256DigestAndMac() throws Exception {
    // digest returns encoded text, and decodeEncryptedText turns it back into the 32 raw hash
    // bytes.
    char[] digest = SHA256.digest("abc".toCharArray());
    assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(ABC), EncryptTool.decodeEncryptedText(digest));

    // staticGenKey returns an equal key for the same seed, while dynamicGenKey returns a different
    // key on each call.
    Key key = EncryptTool.staticGenKey("seed");
    assertEquals(key, EncryptTool.staticGenKey("seed"));
    assertNotEquals(EncryptTool.dynamicGenKey(), EncryptTool.dynamicGenKey());
    Mac mac = Mac.getInstance("HmacSHA256");
    mac.init(key);
    assertArrayEquals(mac.doFinal(ABC), EncryptTool.decodeEncryptedText(SHA256.mac("abc".toCharArray(), key)));

    // decodePlainText and encodePlainText undo each other on non-ASCII text. digest refuses an
    // empty input with "Invalid parameters.".
    assertArrayEquals("héllo".toCharArray(), EncryptTool.encodePlainText(EncryptTool.decodePlainText("héllo".toCharArray())));
    try {
      SHA256.digest(new char[0]);
      fail("empty input");
    } catch (EncryptException e) {
      assertEquals("Invalid parameters.", e.getMessage());
    }
  }

  @Test
  public void keyFilesAreWrittenAndReadInTheKeyHome() throws Exception {
    KeyHome.DIR.mkdirs();
    // createKeyFile keeps the CRLF as written, while readKeyFile returns the lines joined with \n.
    // A name that leads out of the key home returns false, and an empty name throws KeyException.
    assertTrue(KeyManager.createKeyFile("plain.key", "line1\r\nline2"));
    assertEquals("line1\r\nline2", new String(Files.readAllBytes(KeyHome.file("plain.key").toPath()), StandardCharsets.UTF_8));
    assertEquals("line1\nline2", KeyManager.readKeyFile("plain.key"));
    assertFalse(KeyManager.createKeyFile("../outside.key", "x"));
    try {
      KeyManager.readKeyFile("");
      fail("no file name");
    } catch (KeyException expected) {
      // an empty name
    }
  }

  @Test
  public void secureDirectoriesAreOwnedAndNotWritableByOthers() throws Exception {
    // The JDK home passes. A folder that its group can write fails, and so does a relative path.
    assertTrue(KeyManager.isInSecureDir(Paths.get(System.getProperty("java.home"))));
    File open = new File("target/group-writable");
    open.mkdirs();
    Files.setPosixFilePermissions(open.toPath(), PosixFilePermissions.fromString("rwxrwxr-x"));
    assertFalse(KeyManager.isInSecureDir(open.getAbsoluteFile().toPath()));
    assertFalse(KeyManager.isInSecureDir(Paths.get("relative")));
  }
}
