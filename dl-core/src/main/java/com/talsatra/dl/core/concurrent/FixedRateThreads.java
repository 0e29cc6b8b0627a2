package com.talsatra.dl.core.concurrent;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.concurrent.Immutable;

/**
 * Encapsulates multiple runnables for execution at a fixed rate.
 * <br>
 * This allows different threads to execute at the same time with the same or different commands, across a fixed duration of time
 */
@Immutable
public final class FixedRateThreads {

    private final int numThreads;
    private final ImmutableList<Runnable> commands;

    // The desired rate that the commands will be executed per unit of time
    private final int executionRate;
    private final TimeUnit executionRateUnit;

    // This is the translation of the execution rate into a time delay between the start of each execution.  This determines how
    // often the commands will be executed.
    private final long executionPeriod;
    private final TimeUnit executionPeriodUnit;

    private FixedRateThreads(final Builder b) {
        // numThreads and executionRate or executionPeriod must be set before build(); unboxing a
        // null field here throws NullPointerException.
        if (b.numThreads <= 0) {
            throw new IllegalArgumentException("Invalid num threads: " + b.numThreads);
        }

        // Either provide a single command to execute across all numThreads, or a list of commands which is exactly numThreads in length
        if (b.commands.size() != 1 && b.commands.size() != b.numThreads) {
            throw new IllegalArgumentException(
                    "The list of commands must match the number of threads, or must be a single command to be used for all threads. " +
                            "numThreads=" + b.numThreads + ", numCommands=" + b.commands.size());
        }

        this.numThreads = b.numThreads;
        this.commands = ImmutableList.copyOf(b.commands);
        this.executionRate = b.executionRate;
        this.executionRateUnit = b.executionRateUnit;
        this.executionPeriod = b.executionPeriod;
        this.executionPeriodUnit = b.executionPeriodUnit;
    }

    /**
     * Schedules all threads for execution by using the provided executor service
     */
    public void schedule(final ScheduledExecutorService executorSvc) {
        // Starts are staggered evenly over one period: 1000 ms and 4 threads give initial delays
        // of 0, 250, 500 and 750 ms. A period of 0 makes scheduleAtFixedRate throw
        // IllegalArgumentException.
        long initialDelayStep = (long) ((double) this.executionPeriod / this.numThreads);
        for (int i = 0; i < this.numThreads; i++) {
            // A single command is shared by all threads; otherwise thread i runs command i.
            int idx = this.commands.size() == 1 ? 0 : i;
            executorSvc.scheduleAtFixedRate(this.commands.get(idx), initialDelayStep * i, this.executionPeriod, this.executionPeriodUnit);
        }
    }

    public int getNumThreads() {
        return numThreads;
    }

    public ImmutableList<Runnable> getCommands() {
        return commands;
    }

    public int getExecutionRate() {
        return executionRate;
    }

    public TimeUnit getExecutionRateUnit() {
        return executionRateUnit;
    }

    public long getExecutionPeriod() {
        return executionPeriod;
    }

    public TimeUnit getExecutionPeriodUnit() {
        return executionPeriodUnit;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("FixedRateThreads[")
                .append("numThreads=").append(this.numThreads).append(": ")
                .append(this.executionRate).append(" per ").append(this.executionRateUnit)
                .append(" = 1 every ").append(this.executionPeriod).append(this.executionPeriodUnit)
                .append("]");
        return sb.toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private Integer numThreads;
        private List<Runnable> commands = new ArrayList<>();

        private Integer executionRate;
        private TimeUnit executionRateUnit;

        private Long executionPeriod;
        private TimeUnit executionPeriodUnit;

        private Builder() {
        }

        public Builder numThreads(final int numThreads) {
            if (numThreads <= 0) {
                throw new IllegalArgumentException("Invalid num threads: " + numThreads);
            }

            this.numThreads = numThreads;
            return this;
        }

        public Builder setCommand(final Runnable command) {
            return setCommands(command);
        }

        public Builder setCommands(final Runnable ... commands) {
            return setCommands(Arrays.asList(commands));
        }

        public Builder setCommands(final Iterable<Runnable> commands) {
            // Replaces any existing commands, whereas addCommand appends to them.
            this.commands.clear();
            for (Runnable command : commands) {
                this.commands.add(command);
            }
            return this;
        }

        /**
         * Appends the command numThreads times but leaves the builder's numThreads unchanged; that
         * value must still match the total command count.
         */
        public Builder addCommand(final Runnable command, final int numThreads) {
            for (int i=0; i<numThreads; i++) {
                this.commands.add(command);
            }
            return this;
        }

        /**
         * Rate and period are derived from each other, so whichever of executionRate() or
         * executionPeriod() is called last sets both.
         */
        public Builder executionRate(final int numExecutionsPerUnit, final TimeUnit unit) {
            if (numExecutionsPerUnit < 0) {
                throw new IllegalArgumentException("Invalid execution rate: " + numExecutionsPerUnit);
            }

            this.executionRate = numExecutionsPerUnit;
            this.executionRateUnit = unit;

            // The period is always expressed in MILLISECONDS; a rate of 0 gives a period of 0.
            this.executionPeriodUnit = TimeUnit.MILLISECONDS;
            if (numExecutionsPerUnit == 0) {
                this.executionPeriod = 0L;
            } else {
                // 4 per SECONDS gives 1000 / 4 = 250 ms. Integer division truncates: 3 per second
                // gives 333 ms, and more than 1000 per second gives 0.
                this.executionPeriod = this.executionPeriodUnit.convert(1, this.executionRateUnit) / numExecutionsPerUnit;
            }

            return this;
        }

        public Builder executionPeriod(final long executionPeriod, final TimeUnit executionPeriodUnit) {
            if (executionPeriod < 0) {
                throw new IllegalArgumentException("Invalid execution period: " + executionPeriod);
            }

            // Always be precise about the execution period itself
            this.executionPeriod = TimeUnit.MILLISECONDS.convert(executionPeriod, executionPeriodUnit);
            this.executionPeriodUnit = TimeUnit.MILLISECONDS;

            if (executionPeriod == 0) {
                this.executionRate = 0;
                this.executionRateUnit = TimeUnit.MILLISECONDS;
            } else {
                // TimeUnit.values() runs from NANOSECONDS to DAYS, so the smallest unit with at
                // least one execution is chosen. For 250 ms, the units up to MILLISECONDS give 0
                // and SECONDS gives 4.
                for (TimeUnit unit : TimeUnit.values()) {
                    this.executionRateUnit = unit;
                    this.executionRate = (int) (this.executionPeriodUnit.convert(1, this.executionRateUnit) / this.executionPeriod);
                    if (this.executionRate > 0) {
                        break;
                    }
                }
            }

            return this;
        }

        public FixedRateThreads build() {
            return new FixedRateThreads(this);
        }
    }
}
