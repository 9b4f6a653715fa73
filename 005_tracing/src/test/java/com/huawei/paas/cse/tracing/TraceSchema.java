/*
 * Gives the tracing tests two GET operations under /trace: ok returns normally, while fail throws,
 * so both sides record result "1".
 */
package com.huawei.paas.cse.tracing;

import org.apache.servicecomb.provider.rest.common.RestSchema;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;

@RestSchema(schemaId = "trace")
@RequestMapping(path = "/trace")
public class TraceSchema {
  @GetMapping(path = "/ok")
  public String ok() {
    return "ok";
  }

  @GetMapping(path = "/fail")
  public String fail() {
    throw new IllegalStateException("failed on purpose");
  }
}
