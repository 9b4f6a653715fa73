/*
 * Collects SLA records from request threads and sends them in batches from one background thread
 * named sla-sender. Producers only offer to a concurrent queue. The map, counter and timestamp are
 * touched only by the loop thread. Records are grouped by tracing name, and each group is handed
 * to the sender as its own list. A flush happens once 1000 records accumulate or more than 1000 ms
 * have passed since the last flush. Whether a flush is due is checked after each record and again
 * after the queue is drained, and the loop then sleeps 2000 ms.
 */
package com.huawei.paas.cse.tracing.sla;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class SLAManager implements Runnable{

    private static final Logger LOGGER = LoggerFactory.getLogger(SLAManager.class);

    private static final int MAX_SIZE = 1000;

    private static final long MAX_STAMP = 1000;

    private static final int DEFAULT_SLEEP_TIME = 2000;

    private static final SLAManager INSTANCE = new SLAManager();

    private SLASender sender;

    private Queue<SLAData> slaDataQueue;

    private Map<String, List<SLAData>> slas;

    private int size;

    private long stamp;

    private SLAManager() {
        sender = new FileSLASender();
        slaDataQueue = new ConcurrentLinkedDeque<>();
        slas = new HashMap<>();
        size = 0;
        stamp = System.currentTimeMillis();
        // A one-thread pool runs the loop. Calling shutdown after submit refuses further tasks but
        // lets the submitted loop keep running.
        ExecutorService service = Executors.newFixedThreadPool(1, new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r);
                t.setName("sla-sender");
                return t;
            }
        });
        service.submit(this);
        service.shutdown();
    }

    public static SLAManager instance() {
        return INSTANCE;
    }

    /**
     * Example: 3 records with 1500 ms since the last flush returns true. An empty batch never
     * flushes, however old.
     */
    private boolean needSave() {
        if (size == 0) {
            return false;
        }
        if (size >= MAX_SIZE || System.currentTimeMillis() - stamp > MAX_STAMP) {
            return true;
        }
        return false;
    }

    private void clear() {
        slas.clear();
        size = 0;
        stamp = System.currentTimeMillis();
    }

    public void addSLAData(SLAData data) {
        slaDataQueue.offer(data);
    }

    @Override
    public void run() {
        SLAData data;
        while (true) {
            try {
                while ((data = slaDataQueue.poll()) != null) {
                    if (slas.get(data.getServiceName()) == null){
                        slas.put(data.getServiceName(), new ArrayList<>());
                    }
                    slas.get(data.getServiceName()).add(data);
                    size ++;
                    if (needSave()) {
                        for (List<SLAData> datas : slas.values()) {
                            sender.sendSLA(datas);
                        }
                        clear();
                    }
                }
                // Catches a time-based flush when the queue empties before the size limit is
                // reached.
                if (needSave()) {
                    for (List<SLAData> datas : slas.values()) {
                        sender.sendSLA(datas);
                    }
                    clear();
                }
                Thread.sleep(DEFAULT_SLEEP_TIME);
            } catch (Throwable e) {
                LOGGER.error("", e);
            }
        }
    }
}
