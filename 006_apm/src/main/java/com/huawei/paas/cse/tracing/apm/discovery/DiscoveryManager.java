/*
 * Sends one discovery record describing this process to the APM collector. The first call to
 * checkDecoveryDataReady fills the record from registry values, MetaDataMgr identity fields, the
 * tracing name, the container ID read from cgroup and the JVM process ID. It then writes the
 * record through a sender chosen by the configured send mode: Thrift bytes over a named pipe, or
 * the record's toString text as UTF-8 through the file sender. Every later call returns at once.
 */
package com.huawei.paas.cse.tracing.apm.discovery;

import com.huawei.apm.thrift.TDiscoveryInfo;
import com.huawei.paas.cse.tracing.apm.Configuration;
import com.huawei.paas.cse.tracing.apm.MetaDataMgr;
import com.huawei.paas.cse.tracing.apm.TracingUtil;
import com.huawei.paas.cse.tracing.apm.sender.DataSender;
import com.huawei.paas.cse.tracing.apm.sender.FileDataSender;
import com.huawei.paas.cse.tracing.apm.sender.NamedPipeDataSender;
import com.huawei.paas.cse.tracing.apm.seralize.TThriftSerializer;

import org.apache.servicecomb.serviceregistry.RegistryUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.thrift.TException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DiscoveryManager {
  private static final Logger LOGGER = LoggerFactory.getLogger(DiscoveryManager.class);

  TThriftSerializer tThriftSerializer = new TThriftSerializer();

  private AtomicBoolean ready = new AtomicBoolean(false);

  private DataSender sender;

  public static final DiscoveryManager INSTANCE = new DiscoveryManager();

  private DiscoveryManager() {}

  public void checkDecoveryDataReady() {
    // getAndSet sets the flag and returns the old value atomically, so only the first caller goes
    // on, even under concurrent calls. The flag is set before the record is built, so a failure
    // further down is never retried.
    if (ready.getAndSet(true)) {
      return;
    }

    TDiscoveryInfo discoveryInfo = new TDiscoveryInfo();
    discoveryInfo.setHostname(RegistryUtils.getPublishHostName());
    discoveryInfo.setIp(RegistryUtils.getPublishAddress());
    discoveryInfo.setAgentId(MetaDataMgr.resourceId);
    discoveryInfo.setAppName(MetaDataMgr.applicationName);
    discoveryInfo.setClusterKey("");
    discoveryInfo.setServiceType("CSE");
    discoveryInfo.setDisplayName(TracingUtil.INSTANCE.getTracingName());
    discoveryInfo.setInstanceName(TracingUtil.INSTANCE.getTracingName());
    discoveryInfo.setContainerId(getContainerId());
    discoveryInfo.setPid(getProcessId());
    discoveryInfo.setProjectId(MetaDataMgr.projectId);
    discoveryInfo.setPodId(MetaDataMgr.podId);
    discoveryInfo.setCollectorId(MetaDataMgr.resourceId);
    discoveryInfo.setAppId(MetaDataMgr.appId);
    discoveryInfo.setPorts(new ArrayList<>());
    discoveryInfo.setIps(new ArrayList<>());
    discoveryInfo.setTier(MetaDataMgr.tier);
    discoveryInfo.setNamespaceName(MetaDataMgr.namespace);
    discoveryInfo.setCreated(System.currentTimeMillis());
    // Created and updated come from two separate clock reads, so they can differ by a millisecond.
    discoveryInfo.setUpdated(System.currentTimeMillis());
    discoveryInfo.setDeleted(0L);

    // send mode 0 = named pipe, data category 1 = discovery data
    if (Configuration.INSTANCE.apmDataSendMode() == 0) {
      sender =
          new NamedPipeDataSender(Configuration.INSTANCE.getDiscoveryNamedPipePath(),
              1);
      try {
        sender.send(tThriftSerializer.serialize(discoveryInfo));
      } catch (TException e) {
        // A serialization failure is only logged, and nothing is sent.
        LOGGER.error(e.getMessage());
      }
    } else {
      try {
        sender = FileDataSender.DISC_DATA_SENDER;
        // File mode ignores apmDataFormat and always sends the record's text form.
        sender.send(discoveryInfo.toString().getBytes("UTF-8"));
      } catch (UnsupportedEncodingException e) {
        LOGGER.error(e.getMessage());
      }
    }
  }

  private static int getProcessId() {
    RuntimeMXBean runtime = ManagementFactory.getRuntimeMXBean();
    String name = runtime.getName();

    try {
      // The RuntimeMXBean name usually has the form "pid@host", so "1234@node1" yields 1234. Any
      // parse failure returns -1, including a name without '@', where indexOf gives -1 and
      // substring throws.
      return Integer.parseInt(name.substring(0, name.indexOf('@')));
    } catch (Exception e) {
      return -1;
    }
  }

  private String getContainerId() {
    File cgroup = new File("/proc/self/cgroup");
    // matches() must cover the whole line, so only a line ending in "/docker/" followed by exactly
    // 64 word characters qualifies. For "12:memory:/docker/<64 chars>", group 1 is the 64
    // characters.
    Pattern p = Pattern.compile(".*/docker/(\\w{64})");
    String containerId;
    if (cgroup.exists()) {
      try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(cgroup),
          StandardCharsets.UTF_8))) {
        String line;
        do {
          // Reaching end of file without a matching line yields an empty container ID.
          if ((line = reader.readLine()) == null) {
            return "";
          }
          Matcher m = p.matcher(line);
          if (m.matches()) {
            containerId = m.group(1);
            break;
          }
        } while (true);
      } catch (Exception e) {
        // Any read error is logged and also yields an empty container ID.
        LOGGER.error("failed to read docker container id", e);
        return "";
      }
      return containerId;
    } else {
      LOGGER.info("/proc/self/cgroup does not exist... probably not running in a container");
      return "";
    }
  }
}
