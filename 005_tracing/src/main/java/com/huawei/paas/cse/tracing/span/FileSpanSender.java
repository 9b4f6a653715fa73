/*
 * Writes each span as one JSON string through a logger with its own fixed name, so the output goes
 * wherever the logging setup routes that logger.
 */
package com.huawei.paas.cse.tracing.span;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileSpanSender implements SpanSender {
    private static final Logger LOGGER = LoggerFactory.getLogger(FileSpanSender.class);

    private static final Logger SPAN_LOGGER = LoggerFactory.getLogger("com.huawei.paas.cse.tracing.filespansender");

    private ObjectMapper objectMapper = new ObjectMapper();

    @Override
    public void sendSpan(Span s) {
        try {
            SPAN_LOGGER.error(objectMapper.writeValueAsString(s));
        } catch (JsonProcessingException e) {
            LOGGER.error(e.getMessage());
        }
    }
}
