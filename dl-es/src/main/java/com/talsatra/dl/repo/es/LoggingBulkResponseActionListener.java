/*
 * Summarizes the failed items of each Elasticsearch bulk response as one error line per group of
 * operation type, index, failure type and status, leaving out failures whose message mentions a
 * version conflict. The number of groups in each failing response is recorded in a one-minute
 * sliding reservoir. Once the reservoir's size exceeds START_THROTTLE_THRESHOLD, groups are merged
 * into a shared map and flushed at most once per ACCUMULATE_EVERY_MS. The shared map is guarded by
 * a read-write lock: many responses merge into it under the read lock, and a flush swaps in a
 * fresh map under the write lock, so no merge lands in a map that is being logged. Throttling ends
 * when the reservoir empties, and the next response then flushes anything still accumulated.
 */
package com.talsatra.dl.repo.es;

import static com.google.common.base.Preconditions.checkNotNull;

import com.talsatra.dl.core.base.Clock;
import com.talsatra.dl.core.base.ClockSystemImpl;
import com.talsatra.dl.core.metrics.SlidingTimeWindowReservoir;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.CaseFormat;
import com.google.common.base.Objects;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.annotation.concurrent.ThreadSafe;

import org.apache.log4j.Logger;
import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.bulk.BulkItemResponse;
import org.elasticsearch.action.bulk.BulkItemResponse.Failure;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.index.engine.VersionConflictEngineException;
import org.elasticsearch.rest.RestStatus;

/**
 * An action listener that logs the failures in the bulk response to log4j.
 *
 * <p>Instances of this class are thread safe.</p>
 */
@ThreadSafe
class LoggingBulkResponseActionListener implements ActionListener<BulkResponse> {

  private static final Logger LOG = Logger.getLogger(LoggingBulkResponseActionListener.class);

  /**
   * Derived from the class name, so "VersionConflictEngineException" becomes
   * "version_conflict_engine_exception"; both spellings are excluded because a message may carry
   * either form.
   */
  @VisibleForTesting
  static final String VERSION_CONFLICT_ENGINE_EXCEPTION_LOWER_UNDERSCORE = CaseFormat.UPPER_CAMEL.to(CaseFormat.LOWER_UNDERSCORE,
      VersionConflictEngineException.class.getSimpleName());

  /**
   * Substrings of error messages that shouldn't be logged
   */
  private static final ImmutableList<String> EXCLUDED_ERROR_MESSAGE_STRINGS = ImmutableList.of(
      VersionConflictEngineException.class.getSimpleName(),
      VERSION_CONFLICT_ENGINE_EXCEPTION_LOWER_UNDERSCORE
  );

  /**
   * The number of bulk requests that must occur in a minute window before logging gets throttled.
   */
  @VisibleForTesting
  static final int START_THROTTLE_THRESHOLD = 10;

  /**
   * The number of milliseconds between logs of aggregated failures if log throttling is enabled
   */
  @VisibleForTesting
  static final int ACCUMULATE_EVERY_MS = 60000;

  /**
   * Its window is one minute, measured on the injected clock, and it receives one entry per
   * failing bulk response.
   */
  private final SlidingTimeWindowReservoir reservoir;
  private final Clock clock;
  /**
   * The read lock is shared by accumulating threads, and the write lock is used only to swap the
   * map. Their names reflect that reversed use.
   */
  private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
  private final ReentrantReadWriteLock.ReadLock updateLock = lock.readLock();
  private final ReentrantReadWriteLock.WriteLock replaceLock = lock.writeLock();

  /**
   * Volatile because logAccumulatedSummaries replaces the reference, and onResponse checks it for
   * emptiness without taking a lock.
   */
  private volatile ConcurrentMap<FailureKey, FailureValue> accumulatedSummaries;
  /**
   * Read and written without the lock by every failing response, through mark and onResponse.
   */
  private volatile boolean throttleLogging = false;
  /**
   * Marks the start of the current accumulation period. It is set when throttling switches on and
   * after each flush of a non-empty map.
   */
  private volatile long lastAccumulatedLogTime;

  public LoggingBulkResponseActionListener() {
    this(ClockSystemImpl.INSTANCE);
  }

  @VisibleForTesting
  LoggingBulkResponseActionListener(Clock clock) {
    this.clock = checkNotNull(clock);
    this.accumulatedSummaries = new ConcurrentHashMap<>();
    // The adapter lets tests drive the reservoir's window with the same fake clock the listener
    // uses.
    this.reservoir = new SlidingTimeWindowReservoir(1, TimeUnit.MINUTES, new DlClockToMetricsClockAdapter(clock));
  }

  private boolean shouldLogToError(String errorMessage) {
    for (String excludedErrorMessageString : EXCLUDED_ERROR_MESSAGE_STRINGS) {
      if (errorMessage.contains(excludedErrorMessageString)) {
        return false;
      }
    }
    return true;
  }

  @Override
  public void onResponse(BulkResponse bulkItemResponses) {
    // Responses without failures return before mark, so they neither add to the reservoir nor
    // switch throttling off.
    if (!bulkItemResponses.hasFailures()) {
      return;
    }
    // Per-response groups, built without locking, before being logged directly or merged into the
    // shared map.
    Map<FailureKey, FailureValue> summaries = new HashMap<>(bulkItemResponses.getItems().length);
    for (BulkItemResponse r : bulkItemResponses.getItems()) {
      if (r.isFailed()) {
        Failure f = r.getFailure();
        // Excluded failures are not counted in any group, but they still reach the debug line
        // below.
        if (shouldLogToError(f.getMessage())) {
          // Keys ignore the message, so three failed index items on the same index, type and
          // status form one entry with count 3 that keeps the first item's message.
          FailureKey key = new FailureKey(r.getOpType().name(), f);
          FailureValue existing = summaries.get(key);
          if (existing != null) {
            existing.count.incrementAndGet();
          } else {
            summaries.put(key, new FailureValue(f.getMessage()));
          }
        }
        if (LOG.isDebugEnabled()) {
          LOG.debug(String.format("Bulk request failed item: [opType=%s, index=%s, type=%s, id=%s, status=%s, message=%s]",
              r.getOpType(), r.getIndex(), f.getType(), f.getId(), f.getStatus(), f.getMessage()));
        }
      }
    }
    // Records the number of distinct groups, not failed items. The value is 0 when every failure
    // was excluded.
    mark(summaries.size());
    if (!throttleLogging) {
      // Merging before flushing puts the leftover entries and this response's entries into one
      // summary, so nothing stays stranded in the map after throttling stops.
      if (!accumulatedSummaries.isEmpty()) { // In case log throttle just turned off, flush accumulated to prevent missing logs and simply log summary
        accumulate(summaries);
        logAccumulatedSummaries();
      } else {
        logSummaries(summaries, "Bulk request failures occurred.");
      }
    } else { // throttle logging is active
      accumulate(summaries);
      // Between flushes, responses only accumulate, so while throttled at most one summary block
      // is logged per minute.
      if (shouldLogAccumulated()) {
        logAccumulatedSummaries();
      }
    }
  }

  private void logAccumulatedSummaries() {
    ConcurrentMap<FailureKey, FailureValue> summaries;
    // Waits for in-flight accumulate calls to finish, so the swapped-out map gets no further
    // updates once it is read.
    replaceLock.lock();
    try {
      summaries = accumulatedSummaries; // Grab current
      accumulatedSummaries = new ConcurrentHashMap<>(); // Replace accumulator atomically with new map
    } finally {
      replaceLock.unlock();
    }
    // An empty flush leaves lastAccumulatedLogTime unchanged, so the next throttled response tries
    // to flush again.
    if (!summaries.isEmpty()) {
      // For example, if throttling began at 0 ms and this flush runs at 75000 ms, the prefix reads
      // "in the last 75 seconds".
      long duration = clock.nowMillis() - lastAccumulatedLogTime;
      lastAccumulatedLogTime = clock.nowMillis();
      logSummaries(summaries, "The following bulk request failures occurred in the last " + TimeUnit.MILLISECONDS.toSeconds(duration) + " seconds.");
    }
  }

  private boolean shouldLogAccumulated() {
    // With lastAccumulatedLogTime at 10000 this is true from 70000 ms on.
    return clock.nowMillis() >= lastAccumulatedLogTime + ACCUMULATE_EVERY_MS;
  }

  /*
   * Accumulates the summaries in a thread-safe manner.
   */
  private void accumulate(Map<FailureKey, FailureValue> summaries) {
    // The shared read lock only keeps the map from being swapped mid-merge. Concurrent merges stay
    // consistent through putIfAbsent and the atomic counters.
    updateLock.lock();
    try {
      for (Entry<FailureKey, FailureValue> entry : summaries.entrySet()) {
        FailureValue existing = accumulatedSummaries.putIfAbsent(entry.getKey(), entry.getValue());
        if (existing != null) {
          // Adds the incoming group's count to the existing one, so an existing 2 plus an incoming
          // 3 gives 5.
          existing.count.addAndGet(entry.getValue().count.get());
        }
      }
    } finally {
      updateLock.unlock();
    }
  }

  private void logSummaries(Map<FailureKey, FailureValue> map, String prefix) {
    // Copied into a list and sorted by key creation order, so lines appear in the order the groups
    // were first seen.
    List<Entry<FailureKey, FailureValue>> entries = new ArrayList<>(map.entrySet());
    Collections.sort(entries, FailureKeyComparator.INSTANCE);
    for (Entry<FailureKey, FailureValue> entry : entries) {
      FailureKey key = entry.getKey();
      FailureValue value = entry.getValue();
      LOG.error(key.toErrorString(prefix, value));
    }
  }

  private void mark(int accumulatedCount) {
    reservoir.update(accumulatedCount);
    boolean previous = throttleLogging;
    if (previous) {
      // Once on, throttling stays on until the reservoir holds no entries from the last minute.
      throttleLogging = !reservoir.isEmpty();
    } else {
      double rate = reservoir.size();
      // With 11 entries in the window throttling starts, and with exactly 10 it does not.
      throttleLogging = rate > START_THROTTLE_THRESHOLD;
    }
    if (!previous && throttleLogging) { // we have switched to throttling, set accumulated log time
      // Starts the wait, so the first throttled summary is logged one full interval after
      // throttling begins.
      lastAccumulatedLogTime = clock.nowMillis();
    }
  }

  @Override
  public void onFailure(Exception e) {
    // Whole-request failures are logged at once, with no throttling and no reservoir entry.
    LOG.error("Failure on bulk execute.", e);
  }

  private static class FailureKey {
    /**
     * Static, so it is shared by all listeners. Every key construction takes a number, including
     * keys that match an existing group and are then discarded.
     */
    private static final AtomicLong COUNTER = new AtomicLong(); // Order failures in the sequence we encounter them
    final long order;
    public final String opType;
    public final String index;
    public final String type;
    public final RestStatus status;

    public FailureKey(String opType, Failure failure) {
      this.order = COUNTER.getAndIncrement();
      this.opType = checkNotNull(opType);
      this.index = checkNotNull(failure.getIndex());
      this.type = checkNotNull(failure.getType());
      this.status = checkNotNull(failure.getStatus());
    }
    @SuppressWarnings("boxing")
    @Override
    public int hashCode() {
      // order is left out of hashing and equality, so keys created for different responses still
      // merge into one group.
      return Objects.hashCode(opType, index, type, status);
    }
    @Override
    public boolean equals(Object obj) {
      if (this == obj) {
        return true;
      }
      if (obj == null || getClass() != obj.getClass()) {
        return false;
      }
      FailureKey other = (FailureKey) obj;
      return Objects.equal(this.opType, other.opType)
          && Objects.equal(this.index, other.index)
          && Objects.equal(this.type, other.type)
          && Objects.equal(this.status, other.status);
    }

    public String toErrorString(String prefix, FailureValue fv) {
      // The count is read at log time, so it includes every merge made before the map was swapped.
      return String.format(prefix + " Summary: [opType=%s, index=%s, type=%s, status=%s, count=%s, firstMessage=%s]."
          + "For detailed information about each failure, enable DEBUG logging.", opType, index, type, status, fv.count.get(), fv.firstMessage);
    }
  }

  private static class FailureKeyComparator implements Comparator<Entry<FailureKey, FailureValue>> {
    public static final FailureKeyComparator INSTANCE = new FailureKeyComparator();

    @Override
    public int compare(Entry<FailureKey, FailureValue> left, Entry<FailureKey, FailureValue> right) {
      // Ascending by creation order, so orders 5 and 8 give -3 and the earlier key sorts first.
      return (int) (left.getKey().order - right.getKey().order);
    }
  }

  private static class FailureValue {
    /**
     * Starts at 1 because each value is created for the first occurrence of its group.
     */
    public final AtomicInteger count = new AtomicInteger(1);
    public final String firstMessage;

    public FailureValue(String firstMessage) {
      this.firstMessage = firstMessage;
    }
  }

  // Instances of this inner class adapt a dl clock to a metrics clock.
  private static class DlClockToMetricsClockAdapter extends com.codahale.metrics.Clock {
    private final Clock dlClock;

    DlClockToMetricsClockAdapter(Clock dlClock) {
      this.dlClock = checkNotNull(dlClock);
    }

    @Override
    public long getTime() {
      // Passes through the data-layer clock's millisecond time, which the reservoir uses to age
      // entries out of its window.
      return dlClock.nowMillis();
    }

    @Override
    public long getTick() {
      return dlClock.getTick();
    }

  }

}
