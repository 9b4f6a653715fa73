package com.huawei.paas.encrypt.cbb;

import com.huawei.kmc.common.IHardwareCallback;
import com.huawei.kmc.common.JNIRefObj;

/**
 * 硬件加密回调，所有方法均为空实现
 *
 */
public class HardwareCallback extends IHardwareCallback {
    /**
     * 初始化密钥管理器
     *
     * @return 密钥管理器句柄
     */
    @Override
    public int hwInitKeyMgr() {
        // Every method here is a stub. Numeric results are always 0, arrays are always empty, and
        // nothing reaches hardware.
        return 0;
    }

    /**
     * 通道建立接口回调
     *
     * @return 根密钥句柄
     * @throws Exception
     */
    @Override
    public JNIRefObj hwNewRootKey() throws Exception {
        // Always null, so callers must not dereference the returned root key handle.
        return null;
    }

    /**
     * 硬件销毁密钥
     *
     * @param keyId
     * @return 错误码
     * @throws Exception
     */
    @Override
    public int hwRemoveKey(int keyId) throws Exception {
        return 0;
    }

    /**
     * 硬件加载明文根密钥
     *
     * @param rootKey
     * @return keyId
     * @throws Exception
     */
    @Override
    public int hwLoadRootKey(byte[] rootKey) throws Exception {
        return 0;
    }

    /**
     * 硬件卸载根密钥
     *
     * @param keyId
     * @return 错误码
     * @throws Exception
     */
    @Override
    public int hwUnLoadRootKey(int keyId) throws Exception {
        return 0;
    }

    /**
     * 去初始化硬件密钥管理器
     *
     * @return 错误码
     */
    @Override
    public int hwUinitKeyMgr() {
        return 0;
    }

    /**
     * 获取硬件加密的扩展数据
     *
     * @return 扩展数据
     * @throws Exception
     */
    @Override
    public byte[] hwGetEncExtraData() throws Exception {
        // An empty array, not null, so callers can read its length without a null check.
        return new byte[0];
    }

    /**
     * 获取硬件能够解密的一段扩展数据
     *
     * @return 扩展数据
     * @throws Exception
     */
    @Override
    public byte[] hwGetDecExtraData() throws Exception {
        return new byte[0];
    }

    /**
     * 获取一次硬件加密数据所需持久化数据长度
     *
     * @return 长度
     */
    @Override
    public int hwGetPersistentDataLen() throws Exception {
        // No bytes are reserved per encryption when this callback is used.
        return 0;
    }

    /**
     * 获取一次硬件加密数据所占用的密文数据空间长度，传入参数值为明文长度
     *
     * @param dataLen 明文数据长度
     * @return 长度
     */
    @Override
    public int hwGetCipherLen(int dataLen) throws Exception {
        // Always 0 whatever dataLen is. For example, 100 bytes of plain text give 0.
        return 0;
    }

    /**
     * 硬件加密
     *
     * @param keyId     密钥ID
     * @param srcData   源数据
     * @param extraData 加密时扩展数据
     * @return 加密后的密文数据
     */
    @Override
    public byte[] hwEncData(int keyId, byte[] srcData, byte[] extraData) throws Exception {
        // The input is ignored and an empty array comes back, so any data encrypted through this
        // callback is lost.
        return new byte[0];
    }

    /**
     * 硬件解密
     *
     * @param keyId     密钥ID
     * @param srcData   源数据
     * @param extraData 加密时扩展数据
     * @return 解密后的明文数据
     */
    @Override
    public byte[] hwDecData(int keyId, byte[] srcData, byte[] extraData) throws Exception {
        // Always returns an empty array, whatever the source data.
        return new byte[0];
    }

}
