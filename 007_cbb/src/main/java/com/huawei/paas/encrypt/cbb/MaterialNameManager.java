/*
 * Resolves which key file to use in a directory when both a newer ".ksf" name and an older ".key"
 * name may exist, always preferring the ".ksf" file when it exists. Every lookup funnels through
 * getExistFile, so the old name is returned whenever the new file is absent, even if the old one
 * is absent too. getRootAndWorkFile applies the same preference to the root and work key paths
 * that KeyManager resolves by name.
 */
package com.huawei.paas.encrypt.cbb;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MaterialNameManager {
  private static final Logger LOG = LogManager.getLogger(MaterialNameManager.class);

  public static final String ROOT_KEY = "root";
  public static final String BASE_KSF = "base";
  public static final String SERVICE_TOKEN_SHARED = "service_token_shared";
  public static final String SERVICE_SHARED = "service_shared";
  public static final String KEY_FILE_SUFFIX = ".key";
  public static final String KSF_FILE_SUFFIX = ".ksf";

  /**
   * 此方法用于获取基础根密钥文件
   * 为保证兼容性，先判断新文件，再判断老文件
   * @param dir 文件夹
   * @return File 密钥文件
   */
  public static File getBaseFile(File dir) {
    // Both candidates are built before the check; for a directory holding only root.key, base.ksf
    // does not exist and root.key is returned.
    File oldBaseFile = FileUtils.getFile(dir, ROOT_KEY + KEY_FILE_SUFFIX);
    File newBaseFile = FileUtils.getFile(dir, BASE_KSF + KSF_FILE_SUFFIX);

    File keyFile = getExistFile(newBaseFile, oldBaseFile);
    if (LOG.isDebugEnabled()) {
      LOG.debug("use " + keyFile.getName());
    }

    return keyFile;
  }

  /**
   * 此方法用于通过密钥库名称获取密钥库文件名称
   * 为保证兼容性，先判断新文件，再判断老文件
   * @param dir 文件夹
   * @param keyName 密钥名称
   * @return File 密钥文件
   */
  public static File getKeyFileByName(File dir, String keyName) {
    File keyFile;
    File oldKeyFile;
    File newKeyFile;
    // A null keyName throws NullPointerException here, since equals is called on it.
    if (keyName.equals(ROOT_KEY) || keyName.equals(BASE_KSF)) {
      oldKeyFile = FileUtils.getFile(dir, ROOT_KEY + KEY_FILE_SUFFIX);
      newKeyFile = FileUtils.getFile(dir, BASE_KSF + KSF_FILE_SUFFIX);
      keyFile = getExistFile(newKeyFile, oldKeyFile);
    } else if (keyName.equals(SERVICE_TOKEN_SHARED) || keyName.equals(SERVICE_SHARED)) {
      oldKeyFile = FileUtils.getFile(dir, SERVICE_TOKEN_SHARED + KEY_FILE_SUFFIX);
      newKeyFile = FileUtils.getFile(dir, SERVICE_SHARED + KSF_FILE_SUFFIX);
      keyFile = getExistFile(newKeyFile, oldKeyFile);
    } else {
      oldKeyFile = FileUtils.getFile(dir, keyName + KEY_FILE_SUFFIX);
      newKeyFile = FileUtils.getFile(dir, keyName + KSF_FILE_SUFFIX);
      keyFile = getExistFile(newKeyFile, oldKeyFile);
    }

    if (LOG.isDebugEnabled()) {
      LOG.debug("use " + keyFile.getName());
    }

    return keyFile;
  }

  /**
   * Returns a two-element array: index 0 is the root-side file and index 1 the work-side file, and
   * KeyException from the KeyManager calls reaches the caller.
   */
  public static File[] getRootAndWorkFile() throws KeyException {
    String workKsfPath = KeyManager.findPathByName(Constants.WORK_KSF_FILE);
    String rootPath = KeyManager.findPathByName(Constants.ROOT_FILE);
    String workPath = KeyManager.findPathByName(Constants.WORK_FILE);
    String basePath = KeyManager.findPathByName(Constants.BASE_KSF_FILE);

    KeyManager.checkPath(basePath, workKsfPath);
    KeyManager.checkPath(rootPath, workPath);
    File[] res = new File[2];
    File baseFile = new File(basePath);
    File rootFile = new File(rootPath);
    File workFile = new File(workPath);
    File workKsfFile = new File(workKsfPath);
    // Mirrors getExistFile: base wins over root and the work ".ksf" over the plain work file,
    // whichever of each pair exists.
    res[0] = baseFile.exists() ? baseFile : rootFile;
    res[1] = workKsfFile.exists() ? workKsfFile : workFile;
    return res;
  }

  /**
   * 此方法用于通过老逻辑读取key文件与通过新逻辑后读取ksf文件进行比较，返回业务采用的文件
   * 如果两种文件都存在，返回新文件
   * 如果两个文件只存在一个，则返回存在的文件
   * 如果两个文件都不存在，则返回新文件
   * @param newFile 新文件
   * @param oldFile 老文件
   * @return File 密钥文件
   */
   private static File getExistFile(File newFile, File oldFile) {
    return newFile.exists() ? newFile : oldFile;
   }
}
