/*
 * Tests for FixedRateThreads, the Executors2 helpers and the lazily transforming future wrappers.
 * The lazy helper wraps a given future and counts transform calls, so the tests can show when a
 * transform happens and how failures from the delegate or from the transform reach the caller.
 */
package com.talsatra.dl.core.concurrent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.SettableFuture;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class ConcurrentTest {
    @Test
    public void fixedRateThreadsRunAndStop() throws Exception {
        AtomicInteger runs = new AtomicInteger();
        // Each latch reaches zero after three runs of its own command, which shows that both
        // commands run repeatedly.
        CountDownLatch a = new CountDownLatch(3), b = new CountDownLatch(3);
        FixedRateThreads frt = FixedRateThreads.builder().numThreads(2)
                .setCommands(() -> { runs.incrementAndGet(); a.countDown(); }, () -> { runs.incrementAndGet(); b.countDown(); })
                .executionRate(50, TimeUnit.SECONDS).build();
        // 50 runs per second gives a period of 1000 / 50 = 20.
        assertEquals(20, frt.getExecutionPeriod());
        FixedRateThreads.Builder one = FixedRateThreads.builder().numThreads(1).setCommand(() -> { });
        // A period of 2 seconds is reported as 30 per minute.
        assertEquals("FixedRateThreads[numThreads=1: 30 per MINUTES = 1 every 2000MILLISECONDS]",
                one.executionPeriod(2, TimeUnit.SECONDS).build().toString());
        // The reused builder now has a 250 ms period, which gives a rate of 1000 / 250 = 4.
        assertEquals(4, one.executionPeriod(250, TimeUnit.MILLISECONDS).build().getExecutionRate());
        ScheduledExecutorService svc = Executors.newScheduledThreadPool(2);
        frt.schedule(svc);
        assertTrue(a.await(5, TimeUnit.SECONDS) && b.await(5, TimeUnit.SECONDS));
        // After shutdown the run count is sampled, and 60 ms later (three periods) it must be
        // unchanged, so no command runs after termination.
        Executors2.shutdownAndAwait(svc, 5, TimeUnit.SECONDS);
        assertTrue(svc.isTerminated());
        int stopped = runs.get();
        Thread.sleep(60);
        assertEquals(stopped, runs.get());
    }

    @Test
    public void singleItemExecutorRejectsOverflow() throws Exception {
        // The first task holds the only thread, one more task may wait, and a third is rejected
        // instead of queued.
        ExecutorService ex = Executors2.newOptionalSingleThreadSingleItemExecutor("single-%d");
        CountDownLatch started = new CountDownLatch(1), interrupted = new CountDownLatch(1);
        ex.execute(() -> {
            started.countDown();
            try { Thread.sleep(10_000); } catch (InterruptedException e) { interrupted.countDown(); }
        });
        // Waiting for the first task to start makes sure the second one queues rather than taking
        // the thread.
        assertTrue(started.await(5, TimeUnit.SECONDS));
        ex.execute(() -> { });
        try { ex.execute(() -> { }); fail(); } catch (RejectedExecutionException expected) { }
        Executors2.shutdownAndAwait(ex, 5, TimeUnit.SECONDS);
        // Shutdown interrupted the sleeping task, which then counted down the interrupted latch.
        assertTrue(ex.isTerminated() && interrupted.getCount() == 0);
    }

    /**
     * transform counts its calls and throws on negative values; transformException turns a
     * delegate failure into a string built from the cause's message.
     */
    private static ListenableFutureWithLazyTransform<Integer, String> lazy(ListenableFuture<Integer> f, AtomicInteger transforms) {
        return new ListenableFutureWithLazyTransform<Integer, String>() {
            @Override protected ListenableFuture<Integer> delegate() { return f; }
            @Override protected String transform(Integer v) {
                transforms.incrementAndGet();
                if (v < 0) throw new IllegalArgumentException("negative");
                return "v" + v;
            }
            @Override protected String transformException(ExecutionException ee) { return "failed: " + ee.getCause().getMessage(); }
        };
    }

    @Test
    public void transformsLazilyOnGet() throws Exception {
        AtomicInteger transforms = new AtomicInteger();
        SettableFuture<Integer> f = SettableFuture.create();
        ListenableFutureWithLazyTransform<Integer, String> lf = lazy(f, transforms);
        CountDownLatch listened = new CountDownLatch(1);
        lf.addListener(listened::countDown, MoreExecutors.directExecutor());
        assertFalse(lf.isDone());
        f.set(1);
        // Completion and listeners pass straight through from the delegate, but no transform has
        // run yet.
        assertTrue(lf.isDone() && listened.getCount() == 0);
        assertEquals(0, transforms.get());
        assertEquals("v1", lf.get());
        assertEquals("v1", lf.get(1, TimeUnit.SECONDS));
        // Each get transforms again and the result is not kept, so two gets mean two calls.
        assertEquals(2, transforms.get());
    }

    @Test
    public void failuresTakeExceptionPath() throws Exception {
        SettableFuture<Integer> failed = SettableFuture.create();
        failed.setException(new IllegalStateException("boom"));
        // A failed delegate goes to transformException, and its string is returned instead of an
        // exception.
        assertEquals("failed: boom", lazy(failed, new AtomicInteger()).get());
        SettableFuture<Integer> negative = SettableFuture.create();
        negative.set(-1);
        try {
            // An exception thrown by transform reaches the caller wrapped in an
            // ExecutionException.
            lazy(negative, new AtomicInteger()).get();
            fail();
        } catch (ExecutionException e) {
            assertEquals("negative", e.getCause().getMessage());
        }
        FutureWithLazyTransform<Integer, String> rethrowing = new FutureWithLazyTransform<Integer, String>() {
            @Override protected java.util.concurrent.Future<Integer> delegate() { return failed; }
            @Override protected String transform(Integer v) { return "v" + v; }
            // Rethrowing from transformException passes the delegate's original ExecutionException
            // on to the caller.
            @Override protected String transformException(ExecutionException ee) throws ExecutionException { throw ee; }
        };
        try {
            rethrowing.get();
            fail();
        } catch (ExecutionException e) {
            assertTrue(e.getCause() instanceof IllegalStateException);
        }
    }
}
