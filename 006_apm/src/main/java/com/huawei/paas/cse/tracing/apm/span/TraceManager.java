/*
 * Collects finished Zipkin spans from request threads and ships them in batches from one
 * background thread. Callers enqueue spans with addSpan, and the sender thread drains the queue
 * every two seconds. It encodes each batch as Thrift or JSON and hands the bytes to a named-pipe
 * or file sender, both chosen from Configuration. A per-thread Context carries trace state, and
 * isSampling decides which requests are traced through a shared counter.
 */
package com.huawei.paas.cse.tracing.apm.span;

import com.huawei.paas.cse.tracing.apm.Configuration;
import com.huawei.paas.cse.tracing.apm.sender.DataSender;
import com.huawei.paas.cse.tracing.apm.sender.FileDataSender;
import com.huawei.paas.cse.tracing.apm.sender.NamedPipeDataSender;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import zipkin.Codec;
import zipkin.Span;

public final class TraceManager implements Runnable {
    //CHECKSTYLE:OFF
    private static final Logger LOGGER = LoggerFactory.getLogger(TraceManager.class);
    //CHECKSTYLE:ON

    private static final TraceManager INSTANCE = new TraceManager();

    /**
     * Shared across all threads, so sampling counts every call to isSampling regardless of which
     * thread makes it.
     */
    private AtomicLong currentSampleSize = new AtomicLong(0);

    private static final int DEFAULT_SLEEP_TIME = 2000;

    /**
     * Each request thread sees only the Context it set itself.
     */
    private ThreadLocal<Context> context = new ThreadLocal<>();

    private DataSender sender;

    /**
     * Unbounded, so addSpan never blocks or rejects a span.
     */
    private BlockingQueue<Span> spanQueue = new LinkedBlockingQueue<>();

    private TraceManager() {
        if (Configuration.INSTANCE.apmDataSendMode() == 0) {// 0指管道方式
            this.sender =
                    new NamedPipeDataSender(Configuration.INSTANCE.getZipkinNamedPipePath(),
                            3);
        } else {// 1指文件方式
            this.sender = FileDataSender.SPAN_DATA_SENDER;
        }
        // The single pool thread is named "trace-sender" and runs this instance's endless loop.
        ExecutorService service = Executors.newFixedThreadPool(1, new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread t = new Thread(runnable);
                t.setName("trace-sender");
                return t;
            }
        });
        service.submit(this);
        // Shutdown only stops new submissions; the already submitted sender loop keeps running.
        service.shutdown();
    }

    public static TraceManager instance() {
        return INSTANCE;
    }

    public void setContext(Context context) {
        this.context.set(context);
    }

    public Context getContext() {
        return this.context.get();
    }

    public void addSpan(Span span) {
        this.spanQueue.offer(span);
    }

    /**
     * Polls until the queue is empty or the given number of milliseconds has passed, then reports
     * whether it emptied. Empty means drained by the sender thread, not necessarily sent yet.
     */
    public boolean waitTillDone(long time) {
        long curTime = System.currentTimeMillis();
        while (!this.spanQueue.isEmpty()) {
            if ((System.currentTimeMillis() - curTime) >= time) {
                break;
            }
        }
        return this.spanQueue.isEmpty();
    }

    public boolean isSampling() {
        // The first call sees 0 and is sampled; with samplingSize 10, calls 0, 10 and 20 return
        // true.
        long sampleSize = this.currentSampleSize.getAndIncrement();
        return sampleSize % Configuration.INSTANCE.samplingSize() == 0;
    }

    @Override
    public void run() {
        // noinspection InfiniteLoopStatement
        while (true) {
            try {
                List<Span> spans = new ArrayList<>();
                // Takes everything queued at this moment in one step, so one batch holds all spans
                // since the last pass.
                int size = this.spanQueue.drainTo(spans);
                if (size > 0) {
                    byte[] data;
                    if (Configuration.INSTANCE.apmDataFormat() == 0) {//0指Thrift格式
                        data = Codec.THRIFT.writeSpans(spans);
                    } else {//1指JSON格式
                        data = Codec.JSON.writeSpans(spans);
                    }
                    sender.send(data);
                }
                Thread.sleep(DEFAULT_SLEEP_TIME);
            } catch (Throwable e) {
                LOGGER.error("", e);
            }
        }
    }
}
