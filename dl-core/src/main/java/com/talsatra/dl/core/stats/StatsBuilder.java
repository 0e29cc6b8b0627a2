package com.talsatra.dl.core.stats;

import com.talsatra.dl.core.base.Iterators2;
import com.talsatra.dl.core.base.ToStringFunction;
import com.google.common.base.Equivalence;
import com.google.common.base.Function;
import com.google.common.base.Objects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterators;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.annotation.concurrent.ThreadSafe;

/**
 * Collects a list of statistics.
 * Calculates: count, sum, min, max, average, standard deviation.
 *
 */
@ThreadSafe
public class StatsBuilder {
    /**
     * A concurrent queue lets threads add points without locking; readers copy it before
     * computing.
     */
    final private Queue<Double> data;

    public StatsBuilder() {
        this.data = new ConcurrentLinkedQueue<>();
    }

    /**
     * Warning: Does NOT include future modifications to sb.
     */
    public StatsBuilder(StatsBuilder sb) {
        this.data = new ConcurrentLinkedDeque<>();
        data.addAll(sb.getDataSnapshot());
    }

    /**
     * Create a NEW StatsBuilder with all of the OLD StatsBuilder's data converted to new data.
     */
    public StatsBuilder convert(Function<Double, Double> fn) {
        StatsBuilder sb = new StatsBuilder();
        // fn runs over a fixed snapshot, so points added meanwhile are left out.
        List<Double> snapshot = getDataSnapshot();
        for (Double point : snapshot) {
            sb.add(fn.apply(point));
        }
        return sb;
    }

    public StatsBuilder sample(int numInEachSample, int numToSkipBetweenEachSample) {
        List<Double> result = new ArrayList<>();

        // Alternates taking and skipping, e.g. points 1 to 10, taking 2 and skipping 3, gives 1,
        // 2, 6, 7.
        for (Iterator<Double> iter = getDataSnapshot().iterator(); iter.hasNext(); ) {
            result.addAll(Iterators2.next(iter, numInEachSample));
            Iterators.advance(iter, numToSkipBetweenEachSample);
        }

        return new StatsBuilder().add(result);
    }

    /**
     * @param point a single sample
     */
    public StatsBuilder add(double point) {
        data.add(point);
        return this;
    }

    public StatsBuilder add(double... points) {
        for (double d : points) {
            data.add(d);
        }
        return this;
    }

    /**
     * @param points a collection of samples
     */
    public StatsBuilder add(Collection<Double> points) {
        // The queue rejects nulls, so a collection with a null element throws
        // NullPointerException.
        data.addAll(points);
        return this;
    }

    /**
     * Get the underlying data.
     *
     * @return the added points in the order they were added
     */
    public Collection<Double> getData() {
        // This is the live queue, not a copy; it changes as other threads add.
        return data;
    }

    /**
     * @return a snapshot of the underlying data
     */
    public ImmutableList<Double> getDataSnapshot() {
        return ImmutableList.copyOf(data);
    }

    /** @see Object#toString() */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("StatsBuilder{");
        ToStringFunction.append(sb, data, 5);
        sb.append("}");
        return sb.toString();
    }

    /**
     * Calculates the Statistics for all data points collected.
     * @return the statistics
     */
    public Stats stats() {
        return build(getDataSnapshot());
    }

    /**
     * Calculates the statistics for the lowest {@code percentile} of data points collected, where 100 is 100%.
     * Useful for only interested in data points that are performing well compared to the others (e.g., low standard deviation).
     *
     * @param percentile the percentile to truncate at
     * @return the statistics for the lowest data points collected
     */
    public Stats stats(int percentile) {
        if ((percentile<1) || (percentile>100)) {
            throw new IllegalArgumentException("Invalid percentile: " + percentile);
        }

        List<Double> data = new ArrayList<>(this.data);
        int count = data.size();
        // Empty input returns before the percentile cut, which would otherwise force a count of 1.
        if (count == 0) {
            return Stats.EMPTY;
        }
        // Truncates toward zero, e.g. 10 points at 25 gives 2; 3 points at 10 gives 0, raised to
        // 1.
        count = data.size() * percentile / 100;
        if (count == 0) {
            count = 1;
        }
        // Ascending sort so the kept prefix holds the lowest values.
        Collections.sort(data);
        data = data.subList(0, count);
        return build(data);
    }

    /**
     * Builds a Stats object from the raw data points.
     * @param data the raw data points, which must already be in the order you wish to treat them in
     * @return the statistics
     */
    private static Stats build(List<Double> data) {
        int count = data.size();

        if (count == 0) {
            return Stats.EMPTY;
        }

        // sum, min & max
        double sum = 0;
        // Starting from the extremes lets the first point set both; -MAX_VALUE is used because
        // Double.MIN_VALUE is the smallest positive value.
        double min = Double.MAX_VALUE;
        double max = -Double.MAX_VALUE;
        for (double point : data) {
            sum += point;
            if (point < min) {
                min = point;
            }
            if (point > max) {
                max = point;
            }
        }

        // calculate average
        double avg = sum / count;

        // calculate standard deviation
        double stdDev;
        // A single point has no spread, so the deviation loop is skipped.
        if (count==1) {
            stdDev = 0.0;
        } else {
            double sumOfSquares = 0;
            for (double point : data) {
                sumOfSquares += Math.pow(point - avg, 2);
            }
            // Population deviation: divides by count, not count-1, e.g. points 1 and 3 give
            // average 2 and deviation 1.
            double avgOfSquares = sumOfSquares / count;
            stdDev = Math.sqrt(avgOfSquares);
        }

        return new Stats(count, sum, min, max, avg, stdDev);
    }

    /**
     * The equivalence relation is based on the list of all data added.
     */
    final private static Equivalence<StatsBuilder> fullEquality = new Equivalence<StatsBuilder>() {
        @Override
        protected boolean doEquivalent(StatsBuilder lhs, StatsBuilder rhs) {
            // Compares snapshots in insertion order, so the same values added in another order are
            // not equivalent.
            return Objects.equal(lhs.getDataSnapshot(), rhs.getDataSnapshot());
        }

        @Override
        protected int doHash(StatsBuilder t) {
            final int prime = 31;
            int result = 1;
            // Hashes the same snapshot list, keeping hashes consistent with doEquivalent.
            result = prime * result + Equivalence.equals().<Double>pairwise().hash(t.getDataSnapshot());
            return result;
        }
    };

    /**
     * The equivalence relation is based on the list of all data added.
     */
    public static Equivalence<StatsBuilder> fullEquality() {
        return fullEquality;
    }
}
