/*
 * Command-line entry that generates a new work key from the current root and work key files,
 * writing it beside the work ".ksf" path. Missing files or any exception are logged and end the
 * run without throwing.
 */
package com.huawei.paas.encrypt.cbb;

import java.io.File;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 用于更新密钥
 */
public final class UpdateKey {
  private static final Logger LOG = LogManager.getLogger(UpdateKey.class);

  /**
   * 生成新的工作密钥文件
   * @param args 输入内容
   */
  public static void main(String[] args) {
    try {
      File[] files = MaterialNameManager.getRootAndWorkFile();
      File rootFile = files[0];
      File workFile = files[1];
      String workKsfPath = KeyManager.findPathByName(Constants.WORK_KSF_FILE);
      // The output goes to a ".new" sibling, so the existing work key file is left as it is.
      String newWorkKsfPath = workKsfPath + ".new";
      File newWorkKsfFile = new File(newWorkKsfPath);

      if (!rootFile.exists()) {
        LOG.warn("root key file not exist.");
        return;
      }

      if (!workFile.exists()) {
        LOG.warn("work key file not exist.");
        return;
      }

      LOG.info("new work key file: {}", workKsfPath);

      // rootFile and workFile come from getRootAndWorkFile, which may already have chosen the
      // ".ksf" variants.
      KeyManager.generateWorkKey(rootFile, workFile, newWorkKsfFile);
      LOG.info("update work key success");
    } catch (Exception e) {
      LOG.warn("UpdateKey failed. ", e);
    }
  }
}
