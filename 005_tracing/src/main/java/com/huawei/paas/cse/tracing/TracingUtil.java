/*
 * Builds the per-call tracing name "service:instance:schemaQualifiedName". The service and
 * instance parts are resolved once from the environment, when the singleton is created. An
 * unresolved service yields ERROR_SERVICENAME, which SLAHandler checks for to skip timing.
 */
package com.huawei.paas.cse.tracing;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.servicecomb.core.Invocation;
import org.apache.servicecomb.serviceregistry.RegistryUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class TracingUtil {
    private TracingUtil() {
    }

    private static final Logger LOGGER = LoggerFactory.getLogger(TracingUtil.class);

    /**
     * Declared after LOGGER so the logger is already set when the instance initializer below warns
     * through it.
     */
    public static final TracingUtil INSTANCE = new TracingUtil();

    private String serviceName;

    private String instanceId;

    private String qualifiedInstanceName;

    public static final String ERROR_SERVICENAME = "ERROR_SERVICENAME";

    public String getTracingName(Invocation invocation) {
        String methodName = invocation.getOperationMeta().getSchemaQualifiedName();
        return qualifiedInstanceName + methodName;
    }

    {
        this.serviceName = getMicroserviceName();
        this.instanceId = getInstanceID();
        qualifiedInstanceName = String.format("%s:%s:", serviceName, instanceId);
    }

    private String getMicroserviceName() {
        String appName = System.getenv("APP_NAME");
        String hostname = System.getenv("HOSTNAME");
        if (null == appName) {
            if (null == hostname) {
                LOGGER.warn("get env 'HOSTNAME' is null");
                return ERROR_SERVICENAME;
            }
            if (!hostname.contains("-")) {
                LOGGER.warn("get env 'HOSTNAME'maybe not correct, do not contains the '-'");
                return ERROR_SERVICENAME;
            }
            // Greedy groups split at the last two dashes, so "a-b-c-d" yields "a-b". A host name
            // with only one dash does not match and falls through to ERROR_SERVICENAME.
            String regex = "(.*)-(.*)-(.*)$";
            Pattern pt = Pattern.compile(regex);
            Matcher matcher = pt.matcher(hostname);
            if (matcher.find()) {
                return matcher.group(1);
            }
        } else {
            return appName;
        }
        return ERROR_SERVICENAME;
    }

    private String getInstanceID() {
        String instanceId = System.getenv("HOSTNAME");
        // An unset or empty HOSTNAME falls back to the address the registry publishes.
        if (instanceId == null || instanceId.isEmpty()) {
            instanceId = RegistryUtils.getPublishAddress();
        }
        return instanceId;
    }
}
