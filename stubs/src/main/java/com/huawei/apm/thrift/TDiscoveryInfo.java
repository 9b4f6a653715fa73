/*
 * Stand-in for the APM collector's thrift types, which are not available: the discovery record a
 * process sends once it is registered.
 */
package com.huawei.apm.thrift;

import java.util.List;

public class TDiscoveryInfo extends ThriftStruct<TDiscoveryInfo> {
  private static final long serialVersionUID = 1L;

  private String hostname;

  private String ip;

  private String agentId;

  private String appName;

  private String clusterKey;

  private String serviceType;

  private String displayName;

  private String instanceName;

  private String containerId;

  private Integer pid;

  private String projectId;

  private String podId;

  private String collectorId;

  private String appId;

  private List<Integer> ports;

  private List<String> ips;

  private String tier;

  private String namespaceName;

  private Long created;

  private Long updated;

  private Long deleted;

  public TDiscoveryInfo() {
    super("hostname", "ip", "agentId", "appName", "clusterKey", "serviceType", "displayName", "instanceName",
        "containerId", "pid", "projectId", "podId", "collectorId", "appId", "ports", "ips", "tier",
        "namespaceName", "created", "updated", "deleted");
  }

  /**
   * Setters in this stub return void, where thrift-generated setters return the struct itself so
   * that calls can be chained.
   */
  public void setHostname(String hostname) {
    this.hostname = hostname;
  }

  public void setIp(String ip) {
    this.ip = ip;
  }

  public void setAgentId(String agentId) {
    this.agentId = agentId;
  }

  public void setAppName(String appName) {
    this.appName = appName;
  }

  public void setClusterKey(String clusterKey) {
    this.clusterKey = clusterKey;
  }

  public void setServiceType(String serviceType) {
    this.serviceType = serviceType;
  }

  public void setDisplayName(String displayName) {
    this.displayName = displayName;
  }

  public void setInstanceName(String instanceName) {
    this.instanceName = instanceName;
  }

  public void setContainerId(String containerId) {
    this.containerId = containerId;
  }

  public void setPid(int pid) {
    this.pid = pid;
  }

  public void setProjectId(String projectId) {
    this.projectId = projectId;
  }

  public void setPodId(String podId) {
    this.podId = podId;
  }

  public void setCollectorId(String collectorId) {
    this.collectorId = collectorId;
  }

  public void setAppId(String appId) {
    this.appId = appId;
  }

  public void setPorts(List<Integer> ports) {
    this.ports = ports;
  }

  public void setIps(List<String> ips) {
    this.ips = ips;
  }

  public void setTier(String tier) {
    this.tier = tier;
  }

  public void setNamespaceName(String namespaceName) {
    this.namespaceName = namespaceName;
  }

  public void setCreated(long created) {
    this.created = created;
  }

  public void setUpdated(long updated) {
    this.updated = updated;
  }

  public void setDeleted(long deleted) {
    this.deleted = deleted;
  }
}
