/*
 * Wraps one ThreadPoolExecutor whose threads come from a NamedThreadFactory and exposes it as the
 * public pool field for callers to submit work to; its queue has no capacity bound.
 */
package com.renralia.android.threading;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The service's worker pool; idle threads above the core size end after one time unit.
 */
public class WorkerExecutor {
    public final ThreadPoolExecutor pool;

    public WorkerExecutor(int corePoolSize, int maximumPoolSize, TimeUnit unit) {
        pool = new ThreadPoolExecutor(corePoolSize, maximumPoolSize, 1, unit,
                new LinkedBlockingQueue<Runnable>(), new NamedThreadFactory("WorkerExecutor", "WearableWorker"));
    }
}
