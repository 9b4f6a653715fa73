/*
 * Writes each batch of SLA records as one JSON array through a dedicated named logger at error
 * level, so logging configuration decides where it lands. On a serialization failure only the
 * exception message is logged and the batch is dropped.
 */
package com.huawei.paas.cse.tracing.sla;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileSLASender implements SLASender {

    private static final Logger LOGGER = LoggerFactory.getLogger(FileSLASender.class);

    private static final Logger SLA_LOGGER = LoggerFactory.getLogger("com.huawei.paas.cse.sla.fileslasender");

    private ObjectMapper objectMapper = new ObjectMapper();

    @Override
    public void sendSLA(List<SLAData> sla) {
        try {
            SLA_LOGGER.error(objectMapper.writeValueAsString(sla));
        } catch (JsonProcessingException e) {
            LOGGER.error(e.getMessage());
        }
    }
}
