/*
 * Buffers finished spans in an unbounded concurrent queue and drains them on one background thread
 * named trace-sender. That thread starts when the singleton is created and hands each span to a
 * FileSpanSender. The class also keeps the per-thread Context that the handlers pass between the
 * server and client sides, and it makes the counting sampling decision.
 */
package com.huawei.paas.cse.tracing.span;

import com.huawei.paas.cse.tracing.Configuration;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class TraceManager implements Runnable {

    private static final Logger LOGGER = LoggerFactory.getLogger(TraceManager.class);

    private static final TraceManager INSTANCE = new TraceManager();

    private AtomicLong currentSampleSize = new AtomicLong(0);

    private static final int DEFAULT_SLEEP_TIME = 2000;

    private SpanSender sender = new FileSpanSender();

    private Queue<Span> spanQueue = new ConcurrentLinkedDeque<>();

    private ThreadLocal<Context> context = new ThreadLocal<>();

    private TraceManager() {
        ExecutorService service = Executors.newFixedThreadPool(1, new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r);
                t.setName("trace-sender");
                return t;
            }
        });
        service.submit(this);
        // shutdown only refuses new tasks, so the loop already submitted keeps running.
        service.shutdown();
    }

    public static TraceManager instance() {
        return INSTANCE;
    }

    public void setContext(Context s) {
        context.set(s);
    }

    public Context getContext() {
        return context.get();
    }

    public void addSpan(Span s) {
        spanQueue.offer(s);
    }

    public boolean isSampling() {
        if (!Configuration.INSTANCE.isTracingEnabled())
            return false;
        long css = currentSampleSize.getAndIncrement();
        // Every samplingSize-th call samples, starting with the first. With a size of 10, counter
        // values 0, 10 and 20 sample and 1 to 9 do not. The size must be nonzero, or the modulo
        // throws.
        return css % Configuration.INSTANCE.samplingSize() == 0;
    }

    @Override
    public void run() {
        Span span;
        for (;;) {
            try {
                if (null != (span = spanQueue.poll())) {
                    sender.sendSpan(span);
                } else {
                    // An empty queue is polled again after 2000 ms, and catching Throwable keeps
                    // one failed send from ending the loop.
                    Thread.sleep(DEFAULT_SLEEP_TIME);
                }
            } catch (Throwable e) {
                LOGGER.error("", e);
            }
        }
    }
}
