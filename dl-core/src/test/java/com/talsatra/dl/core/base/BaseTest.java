/*
 * Tests for the base utilities: stopwatch, timing iterator, timestamp comparison, stack capture,
 * random text, bounded toString helpers and two lazy initializers. A fake Ticker reads a shared
 * counter, so the time-based tests advance time by setting nanoseconds instead of sleeping, and
 * each expected duration follows from those increments.
 */
package com.talsatra.dl.core.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.common.base.Ticker;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterators;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class BaseTest {
    /**
     * A one-element array lets the Ticker and the test bodies share one mutable clock; JUnit 4
     * makes a new instance per test, so each test starts at zero.
     */
    private final long[] nanos = {0};
    private final Ticker ticker = new Ticker() { @Override public long read() { return nanos[0]; } };

    @Test
    public void stopwatchCountsTime() {
        Stopwatch sw;
        try (Stopwatch s = StopwatchImpl.createStarted(ticker)) {
            sw = s;
            nanos[0] += 1_500_000_000L;
            s.stop();
        }
        // Time added after stop is not counted, so elapsed stays at 1.5 s.
        nanos[0] += 1_000_000_000L;
        assertFalse(sw.isRunning());
        assertEquals(1500, sw.elapsedMs());
        assertEquals(1.5, sw.elapsedSec(), 0);
        assertEquals(0, sw.reset().elapsed(TimeUnit.NANOSECONDS));
    }

    @Test
    public void timingIteratorCountsOnlyCalls() {
        Stopwatch sw = StopwatchImpl.createUnstarted(ticker);
        // Iterators.transform runs this function inside next(), so each element adds 1 ms while
        // the stopwatch is timing; the 5 ms added between calls falls outside, giving 2 ms rather
        // than 12.
        TimingIterator<String> it = TimingIterator.wrap(Iterators.transform(Arrays.asList("a", "b").iterator(), s -> {
            nanos[0] += 1_000_000L;
            return s;
        }), sw);
        while (it.hasNext()) {
            it.next();
            nanos[0] += 5_000_000L;
        }
        assertFalse(sw.isRunning());
        assertEquals(2, sw.elapsedMs());
    }

    @Test
    public void timestampsAndStackTrace() {
        // A gap of exactly 1000 ms is not more than 1000, while 999 against 2000 is 1001 ms.
        assertFalse(Timestamps.isBehindByMoreThan(new Timestamp(1000), new Timestamp(2000), 1000));
        assertTrue(Timestamps.isBehindByMoreThan(new Timestamp(999), new Timestamp(2000), 1000));
        StackTrace st = new StackTrace();
        assertEquals("stack trace", st.toString());
        assertEquals("timestampsAndStackTrace", st.getStackTrace()[0].getMethodName());
    }

    @Test
    public void textSupplierFollowsDistribution() {
        // Fifty draws with these settings give at most two distinct strings, each of 3 to 5
        // letters.
        TextSupplier ts = TextSupplier.builder(true, false).distribution(100, 3, 5, 2).build();
        Set<String> seen = new HashSet<>();
        for (int i = 0; i < 50; i++) seen.add(ts.get());
        assertTrue(seen.size() <= 2);
        for (String s : seen) assertTrue(s.matches("[a-zA-Z]{3,5}"));
        try {
            TextSupplier.builder().distribution(30, 1).distribution(60, 2).build();
            fail();
        } catch (IllegalArgumentException expected) { }
    }

    static class Thing { }

    @Test
    public void toStringFunctions() {
        StringBuilder sb = new StringBuilder();
        // Limit 2 on three items prints two items, "..." and the size; a list within the limit has
        // no suffix; the map with limit 1 prints one entry.
        ToStringFunction.append(sb, Arrays.asList("a", "b", "c"), 2);
        ToStringFunction.append(sb, Arrays.asList("a", null), 2);
        ToStringFunction.append(sb, ImmutableMap.of("k", 1, "l", 2), 1);
        assertEquals("[a,b,...](size=3)[a,null]{k=1,...}(size=2)", sb.toString());
        assertEquals("null", ToStringFunction.objectToString().apply(null));
        Object o = new Thing();
        assertEquals("BaseTest.Thing@" + Integer.toHexString(o.hashCode()), ToStringFunction.identitySimpleClassNameToString().apply(o));
    }

    @Test
    public void lazyInitializerRunsOnceAndRetriesFailures() {
        AtomicInteger calls = new AtomicInteger();
        LazyInitializer<String> li = new LazyInitializer<String>() {
            @Override protected String initialize() {
                if (calls.incrementAndGet() == 1) throw new IllegalStateException();
                return "value";
            }
        };
        // The first initialize throws and the failure is not kept, so the next get retries; after
        // a success no further calls are made.
        try { li.get(); fail(); } catch (IllegalStateException expected) { }
        assertFalse(li.isInitialized());
        assertEquals("value", li.get());
        assertEquals("value", li.get());
        assertTrue(li.isInitialized());
        assertEquals(2, calls.get());
    }

    @Test
    public void cachedExceptionRethrownUntilWaitPasses() throws Exception {
        AtomicInteger calls = new AtomicInteger();
        // Indexed by call count: throw IllegalStateException, then IllegalArgumentException, then
        // return a value.
        RuntimeException[] toThrow = {new IllegalStateException(), new IllegalArgumentException(), null};
        CachedExceptionLazyInitializer<String> li = new CachedExceptionLazyInitializer<String>(
                Collections.singleton(IllegalStateException.class), 200, "test") {
            @Override protected String initialize() {
                RuntimeException e = toThrow[calls.getAndIncrement()];
                if (e != null) throw e;
                return "value";
            }
        };
        RuntimeException first = null;
        for (int i = 0; i < 2; i++) {
            // IllegalStateException is a cached type, so the second get rethrows the same instance
            // without calling initialize.
            try { li.get(); fail(); } catch (IllegalStateException e) { if (first == null) first = e; assertSame(first, e); }
        }
        assertEquals(1, calls.get());
        // Sleeps longer than the 200 given to the constructor, so the cached exception expires.
        Thread.sleep(250);
        // IllegalArgumentException is not cached, so the next get calls initialize again and
        // succeeds.
        try { li.get(); fail(); } catch (IllegalArgumentException expected) { }
        assertEquals("value", li.get());
        assertEquals(3, calls.get());
        assertTrue(li.isInitialized());
    }
}
