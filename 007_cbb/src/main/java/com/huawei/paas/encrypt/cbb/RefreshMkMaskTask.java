/*
 * Timer task that refreshes the KMC master key mask under the write lock of
 * CipherManagerExtend.LOCK, so it cannot run while any other holder of that lock is active. An
 * AppException from the refresh is logged rather than thrown, keeping the timer thread alive.
 */
package com.huawei.paas.encrypt.cbb;

import com.huawei.kmc.common.AppException;
import com.huawei.kmc.crypt.CryptoAPIEx;
import com.huawei.paas.encrypt.cbb.impl.CipherManagerExtend;

import java.util.TimerTask;
import java.util.concurrent.locks.Lock;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class RefreshMkMaskTask extends TimerTask{
    private static final Logger LOGGER = LogManager.getLogger(RefreshMkMaskTask.class);

    @Override
    public void run() {
        LOGGER.info("start KMC RefreshMkMaskTask");
        // The write lock is released in finally, including when refreshMkMask fails.
        Lock writeLock = CipherManagerExtend.LOCK.writeLock();
        try {
            writeLock.lock();
            CryptoAPIEx kmcApi = CipherManagerExtend.getCryptoAPIExInstance();
            kmcApi.refreshMkMask();
            LOGGER.info("end KMC RefreshMkMaskTask");
        } catch (AppException ex) {
            LOGGER.info("KMC RefreshMkMaskTask AppException {}", ex);
        } finally {
            writeLock.unlock();
        }
    }
}
