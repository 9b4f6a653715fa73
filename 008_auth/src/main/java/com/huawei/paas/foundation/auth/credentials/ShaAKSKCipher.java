package com.huawei.paas.foundation.auth.credentials;

public class ShaAKSKCipher implements AKSKCipher {

    @Override
    public String name() {
        return "ShaAKSKCipher";
    }

    // Values are not encrypted by this cipher; they are returned unchanged
    @Override
    public char[] decode(TYPE type, char[] chars) {
        // Returns the caller's own array, so clearing the result also clears the input.
        return chars;
    }
}
