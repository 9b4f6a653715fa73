package com.huawei.paas.cse.tracing.sla;

import java.util.List;

/**
 * Destination for one batch of SLA records sharing a tracing name.
 */
public interface SLASender {
    void sendSLA(List<SLAData> sla);
}
