/*
 * Resolves the process identity values once, when the class initializes, from environment
 * variables and generated IDs. The discovery record and the KPI messages read these static fields.
 */
package com.huawei.paas.cse.tracing.apm;

import com.huawei.paas.cse.tracing.apm.span.IDGenerator;

import java.util.UUID;

import org.apache.commons.lang.StringUtils;

public class MetaDataMgr {
  public static final String agentId = String.valueOf(IDGenerator.generateTraceID());

  /**
   * This is derived from a random UUID, so every process start gets a new resource ID.
   */
  public static final String resourceId = IDGenerator.generateIDUsingMD5(UUID.randomUUID().toString());

  public static final String podId = getEnvWithDefault("PAAS_POD_ID", "UnknownPodID");

  public static final String applicationName = getEnvWithDefault("PAAS_MONITORING_GROUP", "UnknownApplicationName");

  public static final String tier = getEnvWithDefault("PAAS_APP_NAME", "UnknownTier");

  /**
   * The default is null, so when the variable is unset, the string concatenation below puts the
   * text "null" into the hashed appId input.
   */
  public static final String projectId = getEnvWithDefault("PAAS_PROJECT_ID", null);

  public static final String namespace = getEnvWithDefault("PAAS_NAMESPACE", "UnknownNamespace");

  public static final String appId = IDGenerator.generateIDUsingMD5(projectId +
      "|" +
      namespace +
      "|" +
      applicationName);

  private static String getEnvWithDefault(String envName, String defval) {
    String value = System.getenv(envName);

    // An empty variable is treated like an unset one and falls back to the default.
    if (StringUtils.isEmpty(value)) {
      return defval;
    }

    return value;
  }

}
