package com.huawei.paas.encrypt.cbb;

import java.io.Closeable;
import java.io.IOException;
import java.lang.reflect.Field;
import java.security.AccessController;
import java.security.Key;
import java.security.PrivilegedAction;

public class CommonUtil {
    private static void pass() {
    }

    /**
     * Null is skipped and close failures are ignored.
     */
    public static void close(Closeable closeable) {
        if (null != closeable) {
            try {
                closeable.close();
            } catch (IOException e) {
                pass();
            }
        }
    }

    /**
     * Overwrites the bytes held in the key's private "key" field with zeros.
     */
    public static void clearSecret(Key secret) {
        try {
            Field valueFieldOfSecret = secret.getClass().getDeclaredField("key");
            // Under a security manager, only this code's permissions are checked, not its
            // callers'.
            AccessController.doPrivileged((PrivilegedAction<Object>) () -> {
                valueFieldOfSecret.setAccessible(true);
                return null;
            });
            // Zeroes the array object the key holds, so the key's own bytes are wiped; a key class
            // with no "key" field is left as is.
            byte[] keyValue = (byte[]) valueFieldOfSecret.get(secret);
            int len = keyValue.length;
            for (int i = 0; i < len; ++i) {
                keyValue[i] = 0;
            }
        } catch (NoSuchFieldException | SecurityException | IllegalArgumentException | IllegalAccessException e) {
            pass();
        }
    }
}
