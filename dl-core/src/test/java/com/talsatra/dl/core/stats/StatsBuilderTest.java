/*
 * Tests summary statistics over whole data sets and percentage slices, sampling, and copying.
 */
package com.talsatra.dl.core.stats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class StatsBuilderTest {
    @Test
    public void computesStats() {
        // Count 8, sum 40, min 2, max 9, mean 5; the squared deviations sum to 32, and 32 / 8 = 4,
        // so the deviation is 2.
        StatsBuilder sb = new StatsBuilder().add(2, 4, 4, 4, 5, 5, 7, 9);
        assertEquals(new Stats(8, 40, 2, 9, 5, 2), sb.stats());
        // 50 percent keeps 2, 4, 4, 4: sum 14, mean 3.5, variance 3 / 4.
        assertEquals(new Stats(4, 14, 2, 4, 3.5, Math.sqrt(0.75)), sb.stats(50));
        assertEquals(new Stats(1, 2, 2, 2, 2, 0), sb.stats(1));
        assertTrue(StatsBuilder.fullEquality().equivalent(sb, new StatsBuilder(sb)));
        assertEquals(StatsBuilder.fullEquality().hash(sb), StatsBuilder.fullEquality().hash(new StatsBuilder(sb)));
    }

    @Test
    public void samplesAndEmpty() {
        StatsBuilder sb = new StatsBuilder();
        for (int i = 1; i <= 10; i++) sb.add(i);
        // From 1 to 10, two values are kept and three skipped, repeatedly: 1, 2, then 6, 7.
        assertEquals(Arrays.asList(1.0, 2.0, 6.0, 7.0), sb.sample(2, 3).getDataSnapshot());
        assertSame(Stats.EMPTY, new StatsBuilder().stats());
        assertSame(Stats.EMPTY, new StatsBuilder().stats(50));
        StatsBuilder hundred = new StatsBuilder();
        for (int i = 1; i <= 100; i++) hundred.add(i);
        assertEquals(29, hundred.stats(29).getCount());
        // Only 1 to 29 sums to 29 × 30 / 2 = 435.
        assertEquals(435.0, hundred.stats(29).getSum(), 0);
    }
}
