/*
 * Holds the SLA records gathered under one tracing name. SLAHandler builds one per call with a
 * single item. SLAManager groups these by serviceName, and the sender serializes them through the
 * getters.
 */
package com.huawei.paas.cse.tracing.sla;

import java.util.ArrayList;
import java.util.List;

public class SLAData {
    private String serviceName;

    private List<SLADataItem> datas;

    public SLAData(String serviceName) {
        this.serviceName = serviceName;
        datas = new ArrayList<>();
    }

    public void addSLADataItem(SLADataItem item) {
        datas.add(item);
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public List<SLADataItem> getDatas() {
        return datas;
    }

    public void setDatas(List<SLADataItem> datas) {
        this.datas = datas;
    }
}
