/*
 * Stand-in for the APM collector's thrift types, which are not available: one aggregate of calls
 * between a source and a destination for one transaction type.
 */
package com.huawei.apm.thrift;

import java.nio.ByteBuffer;
import java.util.List;

public class TKpiMessage extends ThriftStruct<TKpiMessage> {
  private static final long serialVersionUID = 1L;

  private String srcResourceId;

  private String destResourceId;

  private String transactionType;

  private String appId;

  private ByteBuffer totalLatency;

  private Integer throughput;

  private ByteBuffer totalErrorLatency;

  private ByteBuffer selfLatency;

  private SpanType spanType;

  private List<Integer> latencyList;

  private List<Boolean> errorIndicatorList;

  private ByteBuffer selfErrorLatency;

  private String namespaceName;

  public TKpiMessage() {
    super("srcResourceId", "destResourceId", "transactionType", "appId", "totalLatency", "throughput",
        "totalErrorLatency", "selfLatency", "spanType", "latencyList", "errorIndicatorList", "selfErrorLatency",
        "namespaceName");
  }

  public TKpiMessage(String srcResourceId, String destResourceId, String transactionType, String appId,
      ByteBuffer totalLatency, int throughput, ByteBuffer totalErrorLatency, ByteBuffer selfLatency,
      SpanType spanType, List<Integer> latencyList, List<Boolean> errorIndicatorList, ByteBuffer selfErrorLatency,
      String namespaceName) {
    this();
    this.srcResourceId = srcResourceId;
    this.destResourceId = destResourceId;
    this.transactionType = transactionType;
    this.appId = appId;
    this.totalLatency = totalLatency;
    this.throughput = throughput;
    this.totalErrorLatency = totalErrorLatency;
    this.selfLatency = selfLatency;
    this.spanType = spanType;
    this.latencyList = latencyList;
    this.errorIndicatorList = errorIndicatorList;
    this.selfErrorLatency = selfErrorLatency;
    this.namespaceName = namespaceName;
  }

  public String getTransactionType() {
    return transactionType;
  }

  /**
   * Throughput is held as a nullable Integer, so on an instance from the no-argument constructor
   * this unboxing throws, where a thrift-generated getter returns 0 for an unset int.
   */
  public int getThroughput() {
    return throughput;
  }

  public ByteBuffer getTotalLatency() {
    return totalLatency;
  }

  /**
   * Like the other setters here, it returns void rather than the struct, unlike thrift-generated
   * setters.
   */
  public void setTotalLatency(ByteBuffer totalLatency) {
    this.totalLatency = totalLatency;
  }

  public ByteBuffer getTotalErrorLatency() {
    return totalErrorLatency;
  }

  public void setTotalErrorLatency(ByteBuffer totalErrorLatency) {
    this.totalErrorLatency = totalErrorLatency;
  }

  public void setSelfLatency(ByteBuffer selfLatency) {
    this.selfLatency = selfLatency;
  }

  public void setSelfErrorLatency(ByteBuffer selfErrorLatency) {
    this.selfErrorLatency = selfErrorLatency;
  }
}
