/*
 * Shared constants for the encryption code: RSA and AES key sizes, the UTF-8 charset name, the AES
 * algorithm name, key home and key file names, a buffer size and plain numeric values. The two
 * arrays stay private and are only handed out through accessors; the hex table and the file
 * version array are returned as clones, so callers cannot alter the shared copies, while single
 * hex digits are read by index.
 */
package com.huawei.paas.encrypt.cbb;

/**
 * 工具类，包含一些数据加密通用常量。
 * <br>
 */
public class Constants {

    /**
     * RSA密钥长度
     */
    public static final int RSA_KEY_SIZE = 2048;
    /**
     * charset
     */
    public static final String DEF_ENCODE = "UTF-8";

    /**
     * aes name
     */
    public static final String AES_NAME = "AES";

    /**
     * 十六进制字符表
     */
    private static final char[] SIXTEEN_LIST = {'0', '1', '2', '3', '4', '5', '6', '7', '8',
        '9', 'A', 'B', 'C', 'D', 'E', 'F' };

    /**
     * 取得十六进制字符表
     *
     * @return sixteen list
     */
    public static char[] getSixteenList() {
        // Each call builds a new copy of the sixteen characters, so editing the result does not
        // change what getSixteenList(int) or later callers see.
        return SIXTEEN_LIST.clone();
    }

    /**
     * 根据索引取值
     *
     * @param num index
     * @return value
     */
    public static char getSixteenList(int num) {
        // num must be 0 to 15, otherwise ArrayIndexOutOfBoundsException is thrown. For example, 3
        // gives '3' and 10 gives 'A', and letters for 10 to 15 are uppercase.
        return SIXTEEN_LIST[num];
    }

    /**
     * 16
     */
    public static final int SIXTEEN = 16;

    /**
     * file version array
     */
    private static final byte[] FILE_VERSION = { 1, 0, 0, 0 };

    /**
     * 取得file version array
     *
     * @return file version array
     */
    public static byte[] getFileVersion() {
        // Returns a fresh copy of the four bytes 1, 0, 0, 0 on every call, so a caller may write
        // into the result without affecting the stored array.
        return FILE_VERSION.clone();
    }

    /**
     * MAX BUFFER
     */
    public static final int MAX_BUFFER_SIZE = 1024 * 16 + 1;

    /**
     * 密钥目录名字
     */
    public static final String HOME_FILE = "KEY_HOME";

    /**
     * 路径分隔符
     */
    public static final String PATH_LINK = "/";

    /**
     * 密钥文件名字
     */
    public static final String ROOT_FILE = "root.key";

    /**
     * 密钥文件名字
     */
    public static final String BASE_KSF_FILE = "base.ksf";

    /**
     * 密钥文件名字
     */
    public static final String WORK_FILE = "work.key";

    /**
     * 密钥文件名字
     */
    public static final String WORK_KSF_FILE = "work.ksf";

    /**
     * 2
     */
    public static final int TWO = 2;

    /**
     * 4
     */
    public static final int FOUR = 4;


    /**
     * 8
     */
    public static final int EIGHT = 8;

    /**
     * 16
     */
    public static final int SALTLEN = 16;

    /**
     * 240
     */
    public static final int XF = 240;

    /**
     * 15
     */
    public static final int XF0 = 15;

    /**
     * 1024
     */
    public static final int M_LENGTH = 1024;

    /**
     * 12
     */
    public static final int TWELVE = 12;

    /**
     * 20
     */
    public static final int TWENTY = 20;

    /**
     * 10
     */
    public static final int TEN = 10;

    /**
     * 48
     */
    public static final int FORTY_EIGHT = 48;

    /**
     * 65
     */
    public static final int SIXTY_FIVE = 65;

    /**
     * 256
     */
    public static final int T_F_X = 256;

    /**
     * 36
     */
    public static final int THIRTY_SIX = 36;

    /**
     * 5
     */
    public static final int FIVE = 5;

    /**
     * 127
     */
    public static final int O_T_S = 127;

    /**
     * 254
     */
    public static final int T_F_F = 254;

    /**
     * key generate being 128
     */
    public static final int KEYGENERATOR_LENGTH = 128;

    /**
     * 52
     */
    public static final int FIFTY_TWO = 52;

    /**
     * 32
     */
    public static final int THIRTY_TWO = 32;

    /**
     * 30
     */
    public static final int THIRTY = 30;
}
