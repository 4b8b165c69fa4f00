/*
 * Thread factory that names each thread with a fixed prefix plus a counter and logs its creation;
 * the threads it returns are not started.
 */
package com.renralia.android.threading;

import com.renralia.log.Logger;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class NamedThreadFactory implements ThreadFactory {
    private final String logTag;
    private final String threadNamePrefix;
    private final AtomicInteger threadCounter = new AtomicInteger();

    public NamedThreadFactory(final String logTag, final String threadNamePrefix) {
        this.logTag = logTag;
        this.threadNamePrefix = threadNamePrefix;
        // The counter starts at 1 but newThread pre-increments it, so the first thread is named
        // prefix-2, then prefix-3, and so on.
        this.threadCounter.set(1);
    }

    @Override
    public final Thread newThread(final Runnable r) {
        final int threadId = this.threadCounter.incrementAndGet();
        final Thread thread = new Thread(r, this.threadNamePrefix + "-" + threadId);
        // The log shows the JVM thread id, not the counter used in the name.
        Logger.info(logTag, "Create new thread " + thread.getId());
        return thread;
    }

}
