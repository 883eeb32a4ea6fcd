/*
 * Provides two lazily created executors that live for the whole process: a shared pool for general
 * tasks and one single-thread executor. Both are created under the ThreadPools class lock, the
 * same lock PoolExecutor uses for its inner pool.
 */
package com.vivo.widget.timemanager.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadPools {
    private static volatile PoolExecutor poolInstance;
    private static volatile ExecutorService singleExecutor;

    /**
     * Double-checked locking on the volatile field builds the PoolExecutor once, on first use.
     */
    public static PoolExecutor getExecutor() {
        if (poolInstance == null) {
            synchronized (ThreadPools.class) {
                if (poolInstance == null) {
                    poolInstance = new PoolExecutor();
                }
            }
        }
        return poolInstance;
    }

    /**
     * Tasks submitted here run one at a time, in submission order, on one thread.
     */
    public static ExecutorService getSingleExecutor() {
        if (singleExecutor == null) {
            synchronized (ThreadPools.class) {
                if (singleExecutor == null) {
                    singleExecutor = Executors.newSingleThreadExecutor();
                }
                return singleExecutor;
            }
        }
        return singleExecutor;
    }

    public final static class PoolExecutor {
        private int corePoolSize = 5;
        private int maxPoolSize = 8;
        private int keepAliveMillis = 3000;
        private volatile ThreadPoolExecutor threadPool;

        private ThreadPoolExecutor getThreadPool() {
            if (threadPool == null) {
                synchronized (ThreadPools.class) {
                    if (threadPool == null) {
                        // Because the deque has no capacity limit, tasks wait in the queue once
                        // five threads exist, so the pool stays at five threads and AbortPolicy
                        // only applies after shutdown.
                        threadPool = new ThreadPoolExecutor(corePoolSize, maxPoolSize, keepAliveMillis,
                                TimeUnit.MILLISECONDS, new LinkedBlockingDeque<Runnable>(),
                                Executors.defaultThreadFactory(), new ThreadPoolExecutor.AbortPolicy());
                    }
                }
            }
            return threadPool;
        }

        public final void execute(Runnable runnable) {
            getThreadPool().execute(runnable);
        }
    }
}
