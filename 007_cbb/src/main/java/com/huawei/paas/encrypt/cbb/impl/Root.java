/*
 * Combines a fixed byte component with a caller's mask by byte-wise XOR into a new array.
 */
package com.huawei.paas.encrypt.cbb.impl;

public class Root
{

    /**
     * 根密钥组件（占位值）
     */
    private static final byte[] ROOT = {(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00};

    /**
     * 将根密钥组件与传入的掩码逐字节异或
     */
    public static final byte[] root(byte[] mask2)
    {
        // Result length follows ROOT, so mask2 must be at least that long or indexing throws.
        final byte[] b = new byte[ROOT.length];

        for (int i = 0; i < ROOT.length; i++)
        {
            b[i] = (byte) (ROOT[i] ^ mask2[i]);
        }

        return b;
    }

}
