/*
 * Runs each key tool as its own command through KeyHome.run and judges it by exit status, output
 * and the files it leaves behind; KeyReplaceUtil is called directly instead. Throughout these
 * tests 0 means success and 1 means failure. Tests that need keys rebuild the key home themselves,
 * because the tools replace or add key files.
 */
package com.huawei.paas.encrypt.cbb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

import com.huawei.paas.encrypt.cbb.impl.KeyManagerUtil;
import com.huawei.paas.encrypt.cbb.keynamagement.KeyReplaceTool;
import com.huawei.paas.encrypt.cbb.keynamagement.KeyReplaceUtil;

/**
 * InitKey, UpdateKey, CertificateInit and KeyReplaceTool, each run as its command.
 */
public class KeyToolsTest {
  private static byte[] read(String name) throws Exception {
    return Files.readAllBytes(KeyHome.file(name).toPath());
  }

  @Test
  public void initKeyWritesRootAndWorkKeysAndReplacesThem() throws Exception {
    FileUtils.deleteDirectory(KeyHome.DIR);
    KeyHome.DIR.mkdirs();
    // InitKey writes two 1024-byte files, and checkKeys counts one key in each. A second run
    // replaces both with new keys.
    assertEquals("0", KeyHome.run(InitKey.class)[0]);
    byte[] base = read("base.ksf");
    byte[] work = read("work.ksf");
    assertEquals(1024, base.length);
    assertEquals(1024, work.length);
    assertEquals(1, KeyManagerUtil.checkKeys(base));
    assertEquals(1, KeyManagerUtil.checkKeys(work));

    assertEquals("0", KeyHome.run(InitKey.class)[0]);
    assertFalse(Arrays.equals(base, read("base.ksf")));
    assertFalse(Arrays.equals(work, read("work.ksf")));
  }

  @Test
  public void initKeyWithoutKeyHomeFailsAndWritesNothing() throws Exception {
    // The output is the assertion message, so a failure shows what InitKey printed. With KEY_HOME
    // removed and an empty working directory, InitKey must exit 1 and leave the folder empty.
    File dir = new File("target/no-key-home");
    FileUtils.deleteDirectory(dir);
    dir.mkdirs();
    ProcessBuilder noKeyHome = new ProcessBuilder().directory(dir);
    noKeyHome.environment().remove("KEY_HOME");
    String[] result = KeyHome.run(noKeyHome, InitKey.class);
    assertEquals(result[1], "1", result[0]);
    assertEquals(0, dir.list().length);
  }

  @Test
  public void updateKeyAddsANewestWorkKeyThatStillDecryptsOldData() throws Exception {
    KeyHome.initKeys();
    File base = KeyHome.file("base.ksf");
    // Data encrypted before the update must still decrypt with work.ksf.new. That file holds two
    // 1024-byte keys, the first having the higher version.
    byte[] encrypted = CipherManager.getInstance().encrypt("old data".getBytes(StandardCharsets.UTF_8), base,
        KeyHome.file("work.ksf"));

    String[] result = KeyHome.run(UpdateKey.class);
    assertEquals(result[1], "0", result[0]);
    byte[] keys = read("work.ksf.new");
    assertEquals(2, KeyManagerUtil.checkKeys(keys));
    assertTrue(KeyManagerUtil.getKeyVersionInt(Arrays.copyOfRange(keys, 0, 1024))
        > KeyManagerUtil.getKeyVersionInt(Arrays.copyOfRange(keys, 1024, 2048)));
    assertArrayEquals("old data".getBytes(StandardCharsets.UTF_8),
        CipherManager.getInstance().decrypt(encrypted, base, KeyHome.file("work.ksf.new")));
  }

  @Test
  public void certificateInitWritesTheEncryptedValue() throws Exception {
    KeyHome.initKeys();
    // The arguments are the value, then a file name in the key home. The stored text keeps the
    // OBF: prefix but not the secret, and decryptKeyFromFile returns the whole argument. A lone
    // argument exits 1, as does a key home without key files, which gets no cert.conf.
    String[] result = KeyHome.run(CertificateInit.class, "OBF:s3cret-value", "cert.conf");
    assertEquals(result[1], "0", result[0]);
    String stored = new String(read("cert.conf"), StandardCharsets.UTF_8);
    assertTrue(stored, stored.startsWith("OBF:") && !stored.contains("s3cret"));
    assertEquals("OBF:s3cret-value", KeyUtils.decryptKeyFromFile("cert.conf"));

    assertEquals("1", KeyHome.run(CertificateInit.class, "only-a-value")[0]);

    File noKeys = new File("target/no-keys");
    FileUtils.deleteDirectory(noKeys);
    noKeys.mkdirs();
    ProcessBuilder emptyKeyHome = new ProcessBuilder();
    emptyKeyHome.environment().put("KEY_HOME", noKeys.getAbsolutePath());
    assertEquals("1", KeyHome.run(emptyKeyHome, CertificateInit.class, "value", "cert.conf")[0]);
    assertFalse(new File(noKeys, "cert.conf").exists());
  }

  @Test
  public void keyReplaceToolRunsTheChosenOperation() throws Exception {
    // modify succeeds and backup fails, so 0 or 1 shows which method ran. The lowercase modify and
    // the uppercase BACKUP are both accepted, so operation names match regardless of case.
    String modify = FixedResultKeyModify.class.getName();
    assertEquals("0", KeyHome.run(KeyReplaceTool.class, modify, "modify")[0]);
    assertEquals("1", KeyHome.run(KeyReplaceTool.class, modify, "BACKUP")[0]);
    String[] result = KeyHome.run(KeyReplaceTool.class, modify, "explode");
    assertEquals("1", result[0]);
    assertTrue(result[1], result[1].contains("Bad operation."));
    // Without an operation the tool prints its usage, and a class that cannot be loaded gives "Bad
    // className.".
    result = KeyHome.run(KeyReplaceTool.class, modify);
    assertEquals("1", result[0]);
    assertTrue(result[1], result[1].startsWith("Usage:"));
    assertTrue(KeyHome.run(KeyReplaceTool.class, "no.such.Modify", "MODIFY")[1].contains("Bad className."));
  }

  @Test
  public void keyReplaceUtilReadsAndReplacesValues() throws Exception {
    File dir = new File("target/replace");
    FileUtils.deleteDirectory(dir);
    dir.mkdirs();
    File properties = new File(dir, "a.properties");
    // The value is taken after the first '=' and trimmed, so other reads as x=y. A replace keeps
    // the key part " mcv =" with its spaces, and leaves the comment and the other lines as they
    // were, then ends the file with a newline.
    FileUtils.write(properties, "# keys\n mcv = old\nother=x=y", StandardCharsets.UTF_8);
    assertEquals("old", KeyReplaceUtil.readPropertyFile(properties.getPath(), '=', "mcv"));
    assertEquals("x=y", KeyReplaceUtil.readPropertyFile(properties.getPath(), '=', "other"));
    assertTrue(KeyReplaceUtil.replacePropertyFile(properties.getPath(), '=', "mcv", "new"));
    assertEquals("# keys\n mcv =new\nother=x=y\n", FileUtils.readFileToString(properties, StandardCharsets.UTF_8));
    assertTrue(KeyReplaceUtil.replacePropertyFile(new File(dir, "missing").getPath(), '=', "mcv", "new"));

    File xml = new File(dir, "a.xml");
    // The mcv item keeps its value in an attribute and the text item keeps its value as element
    // text. After each replace, reading value returns the new string.
    FileUtils.write(xml, "<keys><item name=\"mcv\" value=\"old\"/><item name=\"text\">old</item></keys>",
        StandardCharsets.UTF_8);
    assertEquals("old", KeyReplaceUtil.readXMLFile(xml.getPath(), "item", "name", "mcv", "value"));
    assertTrue(KeyReplaceUtil.replaceXMLFile(xml.getPath(), "item", "name", "mcv", "value", "new"));
    assertTrue(KeyReplaceUtil.replaceXMLFile(xml.getPath(), "item", "name", "text", "value", "new text"));
    assertEquals("new", KeyReplaceUtil.readXMLFile(xml.getPath(), "item", "name", "mcv", "value"));
    assertEquals("new text", KeyReplaceUtil.readXMLFile(xml.getPath(), "item", "name", "text", "value"));

    File copy = new File(dir, "copy.xml");
    // copy reproduces the bytes exactly and returns false when the source does not exist.
    assertTrue(KeyReplaceUtil.copy(xml.getPath(), copy.getPath()));
    assertArrayEquals(Files.readAllBytes(xml.toPath()), Files.readAllBytes(copy.toPath()));
    assertFalse(KeyReplaceUtil.copy(new File(dir, "missing").getPath(), copy.getPath()));
  }
}
