package com.huawei.paas.encrypt.cbb;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.KeyGenerator;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 通用加密、解密工具类，提供通用数据加密、解密操作<br>
 * <p/>
 */
public final class EncryptTool {

    /**
     * LOG
     */
    private static final Logger LOG = LogManager.getLogger(EncryptTool.class);

    /**
     * 函数功能 判断输入是否非法
     *
     * @param inputBytes byte[]
     * @param key Key
     * @return boolean
     */
    public static boolean checkInputIsInvalid(byte[] inputBytes, Key key) {
        if (null == inputBytes || inputBytes.length == 0) {
            LOG.warn("AES-Encrypt:input is null or empty");
            return true;
        }

        if (null == key) {
            LOG.warn("AES-Encrypt:key is null ");
            return true;
        }
        return false;
    }


    /**
     * 函数功能 判断输入是否非法
     *
     * @param input char[]
     * @param key Key
     * @throws EncryptException
     */
    public static void checkInputIsInvalid(char[] input, Key key) throws EncryptException {
        boolean result = false;
        if (null == input || input.length == 0) {
            LOG.warn("AES-Encrypt:input is null or empty");
            result = true;
        }

        if (null == key) {
            LOG.warn("AES-Encrypt:key is null ");
            result = true;
        }

        if (result) {
            throw new EncryptException("invalid input args");
        }
    }

    /**
     * 函数功能 判断输入是否非法
     *
     * @param input char[]
     * @param key String
     * @return boolean
     */
    public static boolean checkInputIsInvalid(char[] input, String key) {
        if (null == input || input.length == 0) {
            LOG.warn("AES-Encrypt:input is null or empty");
            return true;
        }

        if (null != key && !key.isEmpty()) {
            return false;
        }
        LOG.warn("AES-Encrypt:key is null ");
        return true;
    }

    /**
     * 动态生成key
     *
     * @return Key
     */
    public static Key dynamicGenKey() {

        try {

            KeyGenerator kg = KeyGenerator.getInstance(Constants.AES_NAME);

            kg.init(Constants.KEYGENERATOR_LENGTH);

            return kg.generateKey();

        } catch (NoSuchAlgorithmException e) {

            LOG.error("",e);

            return null;
        }

    }

    /**
     * 根据原始密钥静态生成Key，相同输入得到相同Key
     *
     * @param key 原始加盐密钥
     * @return 返回的Key
     */
    public static Key staticGenKey(String key) {

        try {

            // 以key为种子的SHA1PRNG随机数生成确定的密钥
            KeyGenerator keyGenerator = KeyGenerator.getInstance(Constants.AES_NAME, "SunJCE");
            SecureRandom secRandom = SecureRandom.getInstance("SHA1PRNG", "SUN");
            secRandom.setSeed(key.getBytes(Constants.DEF_ENCODE));
            keyGenerator.init(secRandom);
            return keyGenerator.generateKey();

        } catch (NoSuchAlgorithmException e) {

            LOG.error("",e);

        } catch (NoSuchProviderException e) {

            LOG.error("",e);

        } catch (UnsupportedEncodingException e) {

            LOG.error("",e);

        }

        return null;

    }

    /**
     * 去除尾部的空值 并将部分字节转成字符
     * @param source 字节流
     * @return 字符流
     */
    public static char[] encodePlainText(byte[] source) {
        if (null == source) {
            return null;
        }
        int len = source.length;
        int plainlen = len;
        for (int i = len - 1; i >= 0; i--) {
            if (source[i] != '\u0000') {
                break;
            }
            plainlen--;
        }
        if (plainlen == 0) {
            return new char[0];
        }
        byte[] newbyte = new byte[plainlen];
        System.arraycopy(source, 0, newbyte, 0, plainlen);
        char[] result = convertToUTF8Chars(newbyte);
        Arrays.fill(newbyte, (byte) 0);
        return result;
    }

    /**
     * 转成UTF-8字节并补零到16的整数倍
     * @param target 字符流
     * @return 字节流
     */
    public static byte[] decodePlainText(char[] target) {
        if (null == target) {
            return null;
        }
        if (target.length == 0) {
            return new byte[0];
        }
        byte[] utf8bytes = convertToUTF8Bytes(target);
        int len = utf8bytes.length;
        int addlen = len % Constants.SIXTEEN == 0 ? 0 : Constants.SIXTEEN - len % Constants.SIXTEEN;
        byte[] newbyte = new byte[Math.addExact(addlen,len)];
        System.arraycopy(utf8bytes, 0, newbyte, 0, len);
        Arrays.fill(utf8bytes, (byte) 0);
        return newbyte;
    }

    /**
     * 字节转字符
     * @param source 字节流
     * @return 字符流
     */
    private static char[] convertToUTF8Chars(byte[] source) {
        Charset charset = Charset.forName(Constants.DEF_ENCODE);
        ByteBuffer byteBuffer = ByteBuffer.allocate(source.length);
        byteBuffer.put(source);
        byteBuffer.flip();
        CharBuffer charBuffer = charset.decode(byteBuffer);
        char[] cbarr = charBuffer.array();
        int validDataLen = cbarr.length;
        for (int i = cbarr.length - 1; i >= 0; i--) {
            if (cbarr[i] != '\u0000') {
                break;
            }
            validDataLen--;
        }
        char[] validDataCharArr = new char[validDataLen];
        System.arraycopy(cbarr, 0, validDataCharArr, 0, validDataLen);
        Arrays.fill(cbarr, '\u0000');
        byte[] newbytes = new byte[source.length];
        Arrays.fill(source, (byte) 0);
        byteBuffer.clear();
        byteBuffer.put(newbytes);
        return validDataCharArr;
    }

    /**
     * 字符转字节
     * @param target 字符流
     * @return 字节流
     */
    private static byte[] convertToUTF8Bytes(char[] target) {
        Charset charset = Charset.forName(Constants.DEF_ENCODE);
        CharBuffer charBuffer = CharBuffer.allocate(target.length);
        charBuffer.put(target);
        charBuffer.flip();
        ByteBuffer byteBuffer = charset.encode(charBuffer);
        byte[] bytearr = byteBuffer.array();
        int validDataLen = bytearr.length;
        for (int i = bytearr.length - 1; i >= 0; i--) {
            if (bytearr[i] != 0) {
                break;
            }
            validDataLen--;
        }
        byte[] validDataByteArr = new byte[validDataLen];
        System.arraycopy(bytearr, 0, validDataByteArr, 0, validDataLen);
        Arrays.fill(bytearr, (byte) 0);
        char[] newchar = new char[target.length];
        Arrays.fill(newchar, '\u0000');
        charBuffer.clear();
        charBuffer.put(newchar);
        return validDataByteArr;
    }

    /**
     * 将密文二进制字节流转成十六进制的字符流
     * @param source 二进制字节流
     * @return 字符流
     */
    public static char[] encodeEncryptedText(byte[] source) {
        if (source == null) {
            return null;
        }
        char[] result = new char[source.length * 2];
        for (int i = 0; i < source.length; i++) {
            int high = (source[i] & 240) >> 4;
            int low = source[i] & 15;
            result[i * 2] = getchar(high);
            result[i * 2 + 1] = getchar(low);
        }
        /**
         * 第一个字符加32(字母A-F转小写)
         */
        if(result.length>0){
            result[0]=(char)(result[0]+32);
        }
        return result;
    }

    /**
     * 十进制转十六进制
     * @param i 0~15的数值
     * @return 对应的十六进制字符
     */
    private static char getchar(int i) {
        if (i < 10) {
            return (char) (i + 48);
        }
        return (char) (i - 10 + 65);
    }

    /**
     * 十六进制的字符流转成二进制字节流
     * @param target 字符流(所有的Character都属于0~F)
     * @return 字节流
     */
    public static byte[] decodeEncryptedText(char[] target) {
        if (target == null || target.length % 2 != 0) {
            return null;
        }
        byte[] result = new byte[target.length / 2];
        for (int i = 0; i < target.length; i += 2) {
            try {
                /**
                 * 第一个字符在编码时加了32，这里先减回
                 */
                if(i == 0){
                    char b0 = target[0];
                    b0 -= 32;
                    result[i / 2] = (byte) Short.parseShort(""+b0+target[1], 16);
                }else{
                    result[i / 2] = (byte) Short.parseShort(target[i] + "" + target[i + 1], 16);
                }
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return result;
    }

}
