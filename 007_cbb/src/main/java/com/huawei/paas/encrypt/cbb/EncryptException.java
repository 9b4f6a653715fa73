package com.huawei.paas.encrypt.cbb;

/**
 * 加密、解密、摘要异常<br>
 * <p>
 *
 */
public class EncryptException extends Exception {
    /**
     * 序列号
     */
    private static final long serialVersionUID = -1885976941L;

    /**
     * @param msg ERROR message
     */
    public EncryptException(String msg) {
        // Only a message is kept, with no cause.
        super(msg);
    }

    /**
     * @param cause 原因
     */
    public EncryptException(Throwable cause) {
        // Throwable sets the message to cause.toString(), or to null when cause is null.
        super(cause);
    }

}
