package com.huawei.paas.foundation.auth.credentials;

/**
 * Turns a stored access key (AK) or secret key (SK) back into its plain value.
 */
public interface AKSKCipher {
    enum TYPE {
        AK, SK
    }

    String name();

    char[] decode(TYPE type, char[] chars);
}
