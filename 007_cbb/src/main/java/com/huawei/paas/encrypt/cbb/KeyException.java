package com.huawei.paas.encrypt.cbb;

/**
 * key异常<br>
 * 用于处理系统根密钥异常<br>
 * 1）异常情况：密钥文件损坏
 */
public class KeyException extends Exception {

    /**
     * 序列号
     */
    private static final long serialVersionUID = -5513629936028244346L;

    /**
     * constructor
     * 
     * @param message exception message
     */
    public KeyException(String message) {
        // Only a message is kept. No cause is chained.
        super(message);
    }
}
