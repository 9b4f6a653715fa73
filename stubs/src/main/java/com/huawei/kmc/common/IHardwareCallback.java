/*
 * Stand-in for the native key-management library (KMC), which is not available: the callbacks a
 * hardware key store implements. The stand-in keeps the callback but never uses hardware.
 */
package com.huawei.kmc.common;

public abstract class IHardwareCallback {
  public abstract int hwInitKeyMgr();

  public abstract JNIRefObj hwNewRootKey() throws Exception;

  public abstract int hwRemoveKey(int keyId) throws Exception;

  public abstract int hwLoadRootKey(byte[] rootKey) throws Exception;

  public abstract int hwUnLoadRootKey(int keyId) throws Exception;

  public abstract int hwUinitKeyMgr();

  public abstract byte[] hwGetEncExtraData() throws Exception;

  public abstract byte[] hwGetDecExtraData() throws Exception;

  public abstract int hwGetPersistentDataLen() throws Exception;

  public abstract int hwGetCipherLen(int dataLen) throws Exception;

  public abstract byte[] hwEncData(int keyId, byte[] srcData, byte[] extraData) throws Exception;

  public abstract byte[] hwDecData(int keyId, byte[] srcData, byte[] extraData) throws Exception;
}
