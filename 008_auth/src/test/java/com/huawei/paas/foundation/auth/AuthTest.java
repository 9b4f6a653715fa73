/*
 * Checks that LogUtils.convertValidLog removes every space, tab and line break and returns null
 * for null, and that ShaAKSKCipher returns the very array it was given.
 */
package com.huawei.paas.foundation.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

import com.huawei.paas.foundation.auth.credentials.AKSKCipher;
import com.huawei.paas.foundation.auth.credentials.ShaAKSKCipher;

public class AuthTest {
  @Test
  public void convertValidLogDropsAllWhitespace() {
    assertEquals("user=adminaction=login", LogUtils.convertValidLog("user = admin\r\n\taction=login \n"));
    assertNull(LogUtils.convertValidLog(null));
  }

  @Test
  public void shaAkskCipherHandsTheValueBack() {
    AKSKCipher cipher = new ShaAKSKCipher();
    char[] secret = "sk-value".toCharArray();
    assertSame(secret, cipher.decode(AKSKCipher.TYPE.SK, secret));
  }
}
