/*
 * Returns random strings whose lengths follow a percentage mix. The Builder gives each
 * distribution its own slice of 0..99 in a range map, and build checks that the slices cover
 * exactly 0..100. get draws a uniform number below 100, finds the slice that holds it and asks
 * that slice's Distribution for a string. A Distribution goes through its lengths in order. With a
 * cap, it caches each new string and, once the cap is reached, returns random cached strings
 * instead.
 */
package com.talsatra.dl.core.base;

import com.google.common.base.Preconditions;
import com.google.common.base.Supplier;
import com.google.common.collect.BoundType;
import com.google.common.collect.ContiguousSet;
import com.google.common.collect.DiscreteDomain;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterators;
import com.google.common.collect.Range;
import com.google.common.collect.RangeMap;
import com.google.common.collect.TreeRangeMap;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import org.apache.commons.lang3.RandomStringUtils;

/**
 * Supplies random strings of various length and frequency.
 * <br>
 * Use {@link com.talsatra.dl.core.base.TextSupplier.Builder} to instantiate an instance.
 *
 */
public final class TextSupplier implements Supplier<String> {
    public static final class Builder {
        private final boolean letters;
        private final boolean numbers;
        private final RangeMap<Integer, Distribution> ranges = TreeRangeMap.create();
        /**
         * Start of the next free slice; each distribution takes [rangeOffset, rangeOffset +
         * percentage).
         */
        private int rangeOffset = 0;

        private Builder(boolean letters, boolean numbers) {
            Preconditions.checkArgument(letters || numbers, "Either letters or numbers must be true!");
            this.letters = letters;
            this.numbers = numbers;
        }

        /**
         * A single value gives a fixed length.
         */
        public Builder distribution(int percentage, int minAndMax) { return distribution(percentage, minAndMax, minAndMax); }
        /**
         * Integer.MAX_VALUE as the cap turns caching off, so every call makes a new string.
         */
        public Builder distribution(int percentage, int minLength, int maxLength) { return distribution(percentage, minLength, maxLength, Integer.MAX_VALUE); }
        public Builder distribution(int percentage, int minLength, final int maxLength, final int maxGenerated) {
            Preconditions.checkArgument(percentage>0 && percentage <= 100, "Percentage should be between 1 and 100.");
            // The first argument reads rangeOffset before the compound assignment raises it.
            // Example: distribution(30, 5) then distribution(70, 1, 10) stores [0,30) with length
            // 5 and [30,100) with lengths 1..10. Range.closed throws when minLength exceeds
            // maxLength.
            ranges.put(Range.closedOpen(rangeOffset, rangeOffset += percentage), new Distribution(Range.closed(minLength, maxLength), maxGenerated));
            Preconditions.checkArgument(rangeOffset <= 100, "The added distribution puts the percentage allocation over 100%");
            return this;
        }

        public TextSupplier build() {
            // Example: slices of 30 and 60 fail here with "Yours equal: 90".
            Preconditions.checkArgument(rangeOffset == 100, "The added distribution() need to equal 100. Yours equal: "+rangeOffset);
            // Slices are added back to back from 0, so a total of 100 already implies the span
            // [0,100); these checks confirm it from the map.
            Range<Integer> span = ranges.span();
            Preconditions.checkArgument(span.lowerEndpoint() == 0 && span.lowerBoundType() == BoundType.CLOSED);
            Preconditions.checkArgument(span.upperEndpoint() == 100 && span.upperBoundType() == BoundType.OPEN, "Upper endpoint should be 100, but was "+ranges.span().upperEndpoint());

            return new TextSupplier(this);
        }

        /**
         * Inner, not static, so get can read the enclosing builder's letters and numbers flags.
         */
        public class Distribution implements Supplier<String> {
            private final Random rand = new Random();
            private final int maxGenerated;
            private final List<String> generated;
            private final Iterator<Integer> nextSize;
            private final boolean cacheValues;

            Distribution(final Range<Integer> range, final int maxGenerated) {
                this.maxGenerated = maxGenerated;
                cacheValues = maxGenerated != Integer.MAX_VALUE;
                generated = new ArrayList<>(maxGenerated == Integer.MAX_VALUE ? 0 : maxGenerated);
                // Lengths cycle in ascending order, not at random: lengths 1..3 give 1, 2, 3, 1,
                // 2, 3 and so on.
                nextSize = Iterators.cycle(ContiguousSet.create(range, DiscreteDomain.integers()));
            }

            @Override public String get() {
                // Without caching, the list stays empty and 0 < Integer.MAX_VALUE, so this branch
                // always runs.
                if(generated.size() < maxGenerated) {
                    String s = RandomStringUtils.random(nextSize.next(), letters, numbers);
                    if(cacheValues) generated.add(s);
                    return s;
                } else {
                    // Example: with a cap of 3, the first three calls make new strings and later
                    // calls return one of those three, picked uniformly.
                    return generated.get(rand.nextInt(generated.size()));
                }
            }

            /**
             * Copy of the cache; empty when caching is off.
             */
            public ImmutableList<String> getGenerated() { return ImmutableList.copyOf(generated); }
        }
    }

    public static Builder builder() { return builder(true, true); }
    public static Builder builder(final boolean letters, final boolean numbers) { return new Builder(letters, numbers); }

    private final Random rand = new Random();
    private final RangeMap<Integer, Builder.Distribution> ranges;

    private TextSupplier(final Builder builder) {
        ranges = builder.ranges;
    }

    @Override public String get() {
        // build checked that the slices cover 0..99, so every draw falls in exactly one
        // Distribution.
        int next = rand.nextInt(100);
        return ranges.get(next).get();
    }

    public ImmutableSet<Builder.Distribution> getDistributions() { return ImmutableSet.copyOf(ranges.asMapOfRanges().values()); }
}
