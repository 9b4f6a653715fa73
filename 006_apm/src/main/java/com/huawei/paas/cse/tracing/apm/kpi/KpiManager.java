/*
 * Collects per-call KPI messages from any thread into a lock-free queue and aggregates them on one
 * background thread named kpi-sender. That thread drains the queue every two seconds and groups
 * messages by source, destination and transaction type. It flushes every aggregate to the
 * configured sender once a minute has passed or 1000 messages have been grouped. The sender and
 * the thread are set up in the private constructor, which runs when the class loads. The class
 * also holds each thread's KPI Context.
 */
package com.huawei.paas.cse.tracing.apm.kpi;

import com.huawei.paas.cse.tracing.apm.Configuration;
import com.huawei.paas.cse.tracing.apm.sender.DataSender;
import com.huawei.paas.cse.tracing.apm.sender.FileDataSender;
import com.huawei.paas.cse.tracing.apm.sender.NamedPipeDataSender;
import com.huawei.paas.cse.tracing.apm.seralize.TThriftSerializer;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.apache.thrift.TException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class KpiManager implements Runnable {
  private static final Logger LOGGER = LoggerFactory.getLogger(KpiManager.class);

  private static final int MAX_SIZE = 1000;

  private static final int DEFAULT_SLEEP_TIME = 2000;

  private static final int DEFAULT_KPI_AGGREGATE_TIME = 60 * 1000;

  private static final KpiManager INSTANCE = new KpiManager();

  private TThriftSerializer tThriftSerializer = new TThriftSerializer();

  private ThreadLocal<Context> context = new ThreadLocal<>();

  private DataSender sender;

  private Queue<KpiMessage> kpiMessageQueue = new ConcurrentLinkedQueue<>();

  /**
   * The map, size and stamp are touched only by the kpi-sender thread inside sendKpiMessage, so a
   * plain HashMap is used. Producer threads touch only the queue.
   */
  private Map<KpiMessage, KpiMessageAggregate> kpis;

  private int size = 0;

  private long stamp;

  private KpiManager() {
    this.kpis = new HashMap<>();
    this.stamp = System.currentTimeMillis();

    // send mode 0 = named pipe, data category 2 = kpi data
    if (Configuration.INSTANCE.apmDataSendMode() == 0) {
      sender = new NamedPipeDataSender(Configuration.INSTANCE.getKpiNamedPipePath(), 2);
    } else {
      sender = FileDataSender.KPI_DATA_SENDER;
    }

    ExecutorService service = Executors.newFixedThreadPool(1, new ThreadFactory() {
      @Override
      public Thread newThread(Runnable r) {
        Thread t = new Thread(r);
        t.setName("kpi-sender");
        return t;
      }
    });
    service.submit(this);
    // shutdown refuses new tasks, but the task already submitted keeps running because its loop
    // never returns.
    service.shutdown();
  }

  public static KpiManager instance() {
    return INSTANCE;
  }

  public void setContext(Context value) {
    context.set(value);
  }

  public Context getContext() {
    return context.get();
  }

  public void addKpiMessage(KpiMessage message) {
    kpiMessageQueue.add(message);
  }

  public boolean waitTillDone(long time) {
    long curTime = System.currentTimeMillis();
    // Spins without sleeping until the queue is empty or time milliseconds have passed. An empty
    // queue means the messages have moved into the aggregate map, not that they have been sent.
    while (!kpiMessageQueue.isEmpty() && (System.currentTimeMillis() - curTime < time)) {
    }
    return kpiMessageQueue.isEmpty();
  }

  @Override
  public void run() {
    for (;;) {
      try {
        sendKpiMessage();
        Thread.sleep(DEFAULT_SLEEP_TIME);
      } catch (Throwable e) {
        // Exceptions are caught inside the loop, so a single failure is logged and the thread
        // keeps polling.
        LOGGER.error("", e);
      }
    }
  }

  private void sendKpiMessage() {
    KpiMessage message;
    while ((message = kpiMessageQueue.poll()) != null) {
      // Messages along the same path are equal, so they share one aggregate. The first message of
      // a group becomes the map key.
      if (kpis.get(message) == null) {
        kpis.put(message, new KpiMessageAggregate(message));
      }
      // Latency is end minus start, narrowed to an int. The caller's times are used as given.
      kpis.get(message).onNewTransaction((int) (message.getEndTime() - message.getStartTime()), message.isSuccess());
      // size keeps counting across drains until a flush. Breaking early leaves the remaining
      // messages in the queue for the next round, so the 1000th message forces an immediate flush.
      if (++size >= MAX_SIZE) {
        break;
      }
    }
    // For example, 300 messages spread over a minute are held, then sent together at the first
    // two-second tick after 60 seconds have passed since the last flush.
    if (System.currentTimeMillis() - stamp >= DEFAULT_KPI_AGGREGATE_TIME || size >= MAX_SIZE) {
      for (KpiMessageAggregate m : kpis.values()) {
        sender.send(toBytes(m));
      }
      stamp = System.currentTimeMillis();
      kpis.clear();
      size = 0;
    }
  }

  private byte[] toBytes(KpiMessageAggregate aggregate) {
    // data format 0 = thrift
    if (Configuration.INSTANCE.apmDataFormat() == 0) {
      try {
        return tThriftSerializer.serialize(aggregate.toTpiMessage());
      } catch (TException e) {
        LOGGER.error(e.getMessage());
      }
    } else {
      try {
        return aggregate.toTpiMessage().toString().getBytes("UTF-8");
      } catch (UnsupportedEncodingException e) {
        LOGGER.error(e.getMessage());
      }
    }
    // When serialization fails, an empty array is returned and still passed to the sender.
    return new byte[] {};
  }
}
