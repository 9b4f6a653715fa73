package com.huawei.paas.encrypt.cbb;

import java.io.File;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Initialize the master user key files.<br>
 * <p/>
 * 
 */
public final class InitKey {

    /**
     * LOG
     */
    private static final Logger LOG = LogManager.getLogger(InitKey.class);

    /**
     * main method
     */
    public static void main(String[] args) {
        try {
            // get rootKey and workKey Path
            String rootPath = KeyManager.findPathByName(Constants.ROOT_FILE);
            // Paths are looked up by file name constant. The two pairs checked below are root.key
            // with work.key and base.ksf with work.ksf.
            String basePath = KeyManager.findPathByName(Constants.BASE_KSF_FILE);
            String workPath = KeyManager.findPathByName(Constants.WORK_FILE);
            String workKsfPath = KeyManager.findPathByName(Constants.WORK_KSF_FILE);
            // Paths are checked before anything is deleted, so a bad path stops the run while the
            // old files are still in place.
            KeyManager.checkPath(rootPath, workPath);
            KeyManager.checkPath(basePath, workKsfPath);

            //set file path
            File rootFile = new File(rootPath);
            File workFile = new File(workPath);
            File baseFile = new File(basePath);
            File workKsfFile = new File(workKsfPath);

            //delete the exits file
            checkFile(rootFile, workFile, baseFile ,workKsfFile);

            // Despite the label, the path logged is the base.ksf file, which is the root key file
            // generated below.
            LOG.info("root key file: {}", basePath);

            LOG.info("work key file: {}", workKsfPath);

            // init key file
            KeyManager.generateRootKey(null, baseFile);
            // The root key is created first because the work key below is derived from baseFile.
            // null means there is no earlier key to start from.
            KeyManager.generateWorkKey(baseFile, null, workKsfFile);
            LOG.info("initializes the root and work key success");
        } catch (Exception e) {
            // Any failure is logged, and main ends with status 1.
            LOG.warn("InitKey failed. ",e);
            System.exit(1);
        }
    }

    /**
     * Delete the existing key files.
     * @param rootFile root key file
     * @param workFile work key file
     * @param baseFile base key file
     * @param workKsfFile work ksf file
     */
    private static void checkFile(File rootFile, File workFile, File baseFile, File workKsfFile) {
        //delete the exits file
        if (rootFile.exists()) {
            // All four files are removed, but only base.ksf and work.ksf are regenerated. root.key
            // and work.key stay absent afterwards.
            try {
                // A failed delete is only logged, and generation still goes ahead over the old
                // file.
                if (!rootFile.delete()) {
                    LOG.info("Fail to delete rootFile.");
                }
            } catch (Exception e) {
                LOG.info("Delete rootFile exception.");
            }
        }

        if (baseFile.exists()) {
            try {
                if (!baseFile.delete()) {
                    LOG.info("Fail to delete baseFile.");
                }
            } catch (Exception e) {
                LOG.info("Delete baseFile exception.");
            }
        }

        if (workFile.exists()) {
            try {
                if (!workFile.delete()) {
                    LOG.info("Fail to delete workFile.");
                }
            } catch (Exception e) {
                LOG.info("Delete workFile exception.");
            }
        }

        if (workKsfFile.exists()) {
            try {
                if (!workKsfFile.delete()) {
                    LOG.info("Fail to delete workKsfFile.");
                }
            } catch (Exception e) {
                LOG.info("Delete workKsfFile exception.");
            }
        }
    }
}
