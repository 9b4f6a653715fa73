/*
 * Accumulates latency and success samples for one source, destination and transaction-type key,
 * and converts them into a Thrift TKpiMessage. onNewTransaction appends to two parallel lists and
 * counts throughput. toTpiMessage copies the identity fields plus the MetaDataMgr app ID and
 * namespace, and picks a span type from the source ID. It then encodes the latencies into
 * compressed HdrHistogram buffers, keeping successful and failed calls apart.
 */
package com.huawei.paas.cse.tracing.apm.kpi;

import com.huawei.apm.thrift.SpanType;
import com.huawei.apm.thrift.TKpiMessage;
import com.huawei.paas.cse.tracing.apm.MetaDataMgr;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import org.HdrHistogram.Histogram;
import org.apache.commons.lang3.StringUtils;

public class KpiMessageAggregate extends KpiMessage {
  private int throughput = 0;

  private List<Integer> totalLatencyList;

  private List<Boolean> totalErrorIndicatorList;

  /**
   * This constructor leaves both lists null, so they must be set through the setters before
   * onNewTransaction or toTpiMessage is called.
   */
  public KpiMessageAggregate() {
  }

  public KpiMessageAggregate(String sourceResouceId, String destResouceId, String transactionType) {
    super(sourceResouceId, destResouceId, transactionType);
    this.totalLatencyList = new ArrayList<>();
    this.totalErrorIndicatorList = new ArrayList<>();
  }

  public KpiMessageAggregate(KpiMessage message) {
    this(message.getSourceResouceId(), message.getDestResouceId(), message.getTransactionType());
  }

  public TKpiMessage toTpiMessage() {
    // The raw lists go into the message alongside the histograms that calcLatencyBuffer adds.
    TKpiMessage message = new TKpiMessage(sourceResouceId, destResouceId, transactionType, MetaDataMgr.appId,
        null, throughput, null, null, calcSpanType(sourceResouceId), totalLatencyList, totalErrorIndicatorList, null,
        MetaDataMgr.namespace);
    calcLatencyBuffer(message);

    return message;
  }

  private SpanType calcSpanType(String srcResourceId) {
    SpanType spanType;
    if (!StringUtils.isEmpty(srcResourceId)) {
      // A null or empty source gives FIRST_FOR_UNKNOWN, the exact string "unknow" gives
      // FIRST_FOR_CLIENT, and any other value gives INTERMEDIATE.
      if ("unknow".equals(srcResourceId)) {
        spanType = SpanType.FIRST_FOR_CLIENT;
      } else {
        spanType = SpanType.INTERMEDIATE;
      }
    } else {
      spanType = SpanType.FIRST_FOR_UNKNOWN;
    }
    return spanType;
  }

  private void calcLatencyBuffer(TKpiMessage kpiMessage) {
    // 2 significant value digits
    Histogram totalLatencyHist = new Histogram(2);
    Histogram totalErrorLatencyHist = new Histogram(2);

    // The two lists are walked in step, so they must have equal length. onNewTransaction keeps
    // them equal by always adding to both.
    Enumeration<Integer> totalLatencyEnumerator = Collections.enumeration(totalLatencyList);
    Enumeration<Boolean> totalErrorIndicatorEnumerator = Collections.enumeration(
        totalErrorIndicatorList);
    while (totalLatencyEnumerator.hasMoreElements()) {
      Integer latency = totalLatencyEnumerator.nextElement();
      Boolean errorIndicator = totalErrorIndicatorEnumerator.nextElement();
      // The flag is true for a failed call. For example, latencies [5, 7, 9] with success [true,
      // false, true] put 5 and 9 in the normal histogram and 7 in the error histogram.
      if (errorIndicator) {
        totalErrorLatencyHist.recordValue(latency);
      } else {
        totalLatencyHist.recordValue(latency);
      }
    }

    // A histogram with no samples leaves its fields unset in the message.
    if (totalLatencyHist.getTotalCount() > 0) {
      ByteBuffer bytes = encodeHistogram(totalLatencyHist);
      kpiMessage.setTotalLatency(bytes);
      // Total and self latency share the same buffer object.
      kpiMessage.setSelfLatency(bytes);
    }

    if (totalErrorLatencyHist.getTotalCount() > 0) {
      ByteBuffer bytes = encodeHistogram(totalErrorLatencyHist);
      kpiMessage.setTotalErrorLatency(bytes);
      kpiMessage.setSelfErrorLatency(bytes);
    }
  }

  private ByteBuffer encodeHistogram(Histogram histogram) {
    ByteBuffer buf = ByteBuffer.allocate(histogram.getNeededByteBufferCapacity());
    histogram.encodeIntoCompressedByteBuffer(buf);
    // flip sets the limit to the encoded length and the position to 0, so readers see only the
    // written bytes.
    buf.flip();
    return buf;
  }

  public void onNewTransaction(int delay, boolean success) {
    this.totalLatencyList.add(delay);
    // The outcome is stored inverted, as an error flag.
    this.totalErrorIndicatorList.add(!success);
    this.throughput++;
  }

  public int getThroughput() {
    return throughput;
  }

  public void setThroughput(int throughput) {
    this.throughput = throughput;
  }

  public List<Integer> getTotalLatencyList() {
    return totalLatencyList;
  }

  public void setTotalLatencyList(List<Integer> totalLatencyList) {
    this.totalLatencyList = totalLatencyList;
  }

  public List<Boolean> getTotalErrorIndicatorList() {
    return totalErrorIndicatorList;
  }

  public void setTotalErrorIndicatorList(List<Boolean> totalErrorIndicatorList) {
    this.totalErrorIndicatorList = totalErrorIndicatorList;
  }
}
