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

    public static final TracingUtil INSTANCE = new TracingUtil();

    private String serviceName;

    private String instaneID;

    private String qualifiedInstanceName;

    public static final String ERROR_SERVICENAME = "ERROR_SERVICENAME";

    public String getTracingName(Invocation invocation) {
        String methodName = invocation.getOperationMeta().getSchemaQualifiedName();
        // Result looks like "service:instance:" followed by the schema-qualified operation name.
        return qualifiedInstanceName + methodName;
    }

    {
        this.serviceName = getMicroserviceName();
        this.instaneID = getInstanceID();
        qualifiedInstanceName = String.format("%s:%s:", serviceName, instaneID);
    }

    private String getMicroserviceName() {
        String APP_NAME = System.getenv("APP_NAME");
        String HOSTNAME = System.getenv("HOSTNAME");
        // APP_NAME wins. Otherwise the greedy regex keeps all but the last two dash parts of
        // HOSTNAME, e.g. "a-b-c-d" gives "a-b". Any failure yields ERROR_SERVICENAME.
        if (null == APP_NAME) {
            if (null == HOSTNAME) {
                LOGGER.warn("get env 'HOSTNAME' is null");
                return ERROR_SERVICENAME;
            }
            if (!HOSTNAME.contains("-")) {
                LOGGER.warn("get env 'HOSTNAME'maybe not correct, do not contains the '-'");
                return ERROR_SERVICENAME;
            }
            String regex = "(.*)-(.*)-(.*)$";
            Pattern pt = Pattern.compile(regex);
            Matcher matcher = pt.matcher(HOSTNAME);
            if (matcher.find()) {
                return matcher.group(1);
            }
        } else {
            return APP_NAME;
        }
        return ERROR_SERVICENAME;
    }

    private String getInstanceID() {
        String instaneID = System.getenv("HOSTNAME");
        // Falls back to the registry publish address when HOSTNAME is unset or empty.
        if (instaneID == null || instaneID.isEmpty()) {
            instaneID = RegistryUtils.getPublishAddress();
        }
        return instaneID;
    }
}
