/*
 * Static helpers that close streams and overwrite key bytes in memory, each dropping its checked
 * failures through the empty pass method so that callers see no exception.
 */
package com.huawei.paas.encrypt.cbb;

import java.io.Closeable;
import java.io.IOException;
import java.lang.reflect.Field;
import java.security.AccessController;
import java.security.Key;
import java.security.PrivilegedAction;

/**
 * 通用工具类：关闭流、清除内存中的密钥<br>
 *
 */
public class CommonUtil {

    private static void pass() {
        // nothing to do here
    }

    /**
     * 函数功能 关闭stream
     *
     * @param closeable
     */
    public static void close(Closeable closeable) {
        // A null closeable does nothing, and an IOException from close is ignored.
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                pass();
            }
        }
    }

    /**
     * 函数功能 清内存
     *
     * @param key
     */
    public static void clearSecret(Key key) {
        try {

            // The key's own field named key is read by reflection, made accessible inside a
            // privileged block, and its byte array is zeroed in place. A key class without such a
            // field, or refused access, leaves the key unchanged with no error reported.
            Field kField = key.getClass().getDeclaredField("key");

            AccessController.<Object>doPrivileged((PrivilegedAction<Object>) () -> {
                // change the accessibility
                kField.setAccessible(true);

                return null;
            });

            byte[] kBytes = (byte[]) kField.get(key);

            int kLen = kBytes.length;

            for(int i = 0 ; i < kLen ; i++) {
                kBytes[i] = 0;
            }

        } catch (NoSuchFieldException | SecurityException | IllegalArgumentException | IllegalAccessException e) {

            pass();
        }
    }
}
