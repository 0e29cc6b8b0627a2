/*
 * An immutable holder of six summary figures. EMPTY has all of them zero, so a caller cannot tell
 * an empty set from data that sums to zero by the averages alone; getCount tells them apart.
 * equals compares each double with Double.compare, which means NaN equals NaN while 0.0 and -0.0
 * differ.
 */
package com.talsatra.dl.core.stats;

import com.google.common.base.MoreObjects;

import java.util.Objects;

import javax.annotation.concurrent.Immutable;

/**
 * Statistics calculated by {@link StatsBuilder}: count, sum, min, max, average and (population)
 * standard deviation.
 *
 */
@Immutable
public final class Stats {
    /** Statistics of no data points. */
    public static final Stats EMPTY = new Stats(0, 0, 0, 0, 0, 0);

    private final int count;
    private final double sum;
    private final double min;
    private final double max;
    private final double avg;
    private final double stdDev;

    public Stats(int count, double sum, double min, double max, double avg, double stdDev) {
        this.count = count;
        this.sum = sum;
        this.min = min;
        this.max = max;
        this.avg = avg;
        this.stdDev = stdDev;
    }

    public int getCount() { return count; }
    public double getSum() { return sum; }
    public double getMin() { return min; }
    public double getMax() { return max; }
    public double getAvg() { return avg; }
    public double getStdDev() { return stdDev; }

    @Override public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof Stats)) return false;
        Stats o = (Stats) obj;
        // Double.compare is used rather than ==: with ==, a Stats holding NaN would not equal
        // itself.
        return count == o.count && Double.compare(sum, o.sum) == 0 && Double.compare(min, o.min) == 0
                && Double.compare(max, o.max) == 0 && Double.compare(avg, o.avg) == 0 && Double.compare(stdDev, o.stdDev) == 0;
    }

    /**
     * Objects.hash boxes each value to Double, whose hash follows the same bit-level equality as
     * Double.compare, so equal Stats always hash alike.
     */
    @Override public int hashCode() { return Objects.hash(count, sum, min, max, avg, stdDev); }

    @Override public String toString() {
        return MoreObjects.toStringHelper(this).add("count", count).add("sum", sum).add("min", min)
                .add("max", max).add("avg", avg).add("stdDev", stdDev).toString();
    }
}
