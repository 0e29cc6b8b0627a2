package com.talsatra.dl.core.concurrent;

import com.google.common.base.Throwables;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Executor utility methods
 *
 */
public final class Executors2 {
    private Executors2() { }

    // note: no thread is created unless a task has been submitted
    public static ExecutorService newOptionalSingleThreadSingleItemExecutor(final String nameFormat) {
        // With zero core threads and a queue of capacity one, there is at most one running task
        // and one waiting; a further submit is rejected.
        return new ThreadPoolExecutor(
                0,  // corePoolSize
                1,  // maximumPoolSize
                0L, TimeUnit.MILLISECONDS, // TTL=0: thread created spawned on submit, thread dies as soon as the queue is empty
                new LinkedBlockingQueue<Runnable>(1),  // we prevent overflows by allowing at most 1 task on the queue - if more tasks are received the RejectedExecutionHandler will be called (default action is AbortPolicy which throws an exception)
                new ThreadFactoryBuilder().setNameFormat(nameFormat).build());
    }

    /**
     * Takes an {@link ExecutorService} and shuts it down, waiting for up to the waitTime provided to allow it to shutdown.
     * If after waitTime the executor service has not shutdown this method returns regardless.
     *
     * <p>Note: an interruption while waiting is rethrown wrapped in a {@link RuntimeException}.
     */
    public static void shutdownAndAwait(final ExecutorService executorSvc, final long awaitTime, final TimeUnit timeUnit) {
        // shutdownNow interrupts running tasks and discards queued ones instead of letting them
        // finish.
        executorSvc.shutdownNow();
        try {
            // The boolean result is ignored, so on timeout this returns normally with the executor
            // possibly still running.
            executorSvc.awaitTermination( awaitTime, timeUnit);
        } catch (InterruptedException e) {
            throw Throwables.propagate(e);
        }
    }

    public static ScheduledExecutorService newSingleThreadScheduledExecutor(final String nameFormat, final boolean daemon) {
        // Daemon threads do not keep the JVM alive.
        return Executors.newSingleThreadScheduledExecutor(new ThreadFactoryBuilder().setNameFormat(nameFormat).setDaemon(daemon).build());
    }
}
