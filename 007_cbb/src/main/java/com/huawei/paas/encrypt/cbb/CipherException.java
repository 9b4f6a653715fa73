package com.huawei.paas.encrypt.cbb;

/**
 * Cipher Exception<br>
 *
 */
public class CipherException extends Exception {

    /**
     * 序列号
     */
    private static final long serialVersionUID = 8900798981059929253L;

    /**
     * @param message exception message
     */
    public CipherException(String message) {
        // Only a message is kept. No cause is chained, so any detail must go into the text.
        super(message);
    }
}
