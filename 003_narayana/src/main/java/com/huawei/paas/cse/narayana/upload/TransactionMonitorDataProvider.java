/*
 * Supplies transaction statistics to the monitor: getData returns the UploadUtils collection, or
 * null when no commit or rollback happened since the last read.
 */
package com.huawei.paas.cse.narayana.upload;

import com.huawei.paas.monitor.MonitorConstant;
import com.huawei.paas.monitor.MonitorDataProvider;

import org.springframework.stereotype.Component;

@Component
public class TransactionMonitorDataProvider implements MonitorDataProvider {

  @Override
  public String getURL() {
    return MonitorConstant.TRANSACTION_URI;
  }

  @Override
  public Object getData() {
    return UploadUtils.getTxInfoCollection();
  }
}
