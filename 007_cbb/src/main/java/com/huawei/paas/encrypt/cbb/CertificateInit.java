/*
 * Command-line entry point that takes exactly two non-empty arguments, a value and a file name,
 * and passes them to KeyUtils.encryptKeyToFile with the file name first. Success is logged, while
 * bad arguments, a false result or an exception end the process with status 1.
 */
package com.huawei.paas.encrypt.cbb;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 根据传入的值和文件名生成加密的密钥文件<br>
 */
public class CertificateInit {

    private static final Logger LOG = LogManager.getLogger(CertificateInit.class);

    /**
     * main method
     */
    public static void main(String[] args) {
        // The null checks come before any length() call, and the || short-circuit means args[0]
        // and args[1] are only read once the count is known to be 2.
        boolean checkArgs = (2 != args.length) || (null == args[0]) || (null == args[1]);
        if (checkArgs || (0 == args[0].length()) || (0 == args[1].length())) {
            LOG.info("Failed to initialize the private file fail, error message : paas value or filename is null");
            System.exit(1);
        }

        String paasValue = args[0];
        String filename = args[1];
        try {
            // A false result and a thrown exception are both logged, and the process then ends
            // with status 1.
            if (KeyUtils.encryptKeyToFile(filename, paasValue)) {
                LOG.info("create {} file successful.", filename);
            } else {
                LOG.info("create {} file fail.", filename);
                System.exit(1);
            }
        } catch (Exception e) {
            LOG.info(e);
            System.exit(1);
        }
    }
}
