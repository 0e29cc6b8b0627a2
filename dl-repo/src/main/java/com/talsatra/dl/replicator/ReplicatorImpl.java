package com.talsatra.dl.replicator;

import com.talsatra.dl.core.base.Clock;
import com.talsatra.dl.core.base.ClockSystemImpl;
import com.talsatra.dl.replicator.stats.PersisterUpsertStats;
import com.talsatra.dl.replicator.stats.ReplicationStats;
import com.talsatra.dl.repo.TypedRef;
import com.talsatra.dl.txn.TxnIdOutOfTrackedRangeException;
import com.talsatra.dl.txn.TxnMetadata;
import com.talsatra.dl.txn.TxnOpType;
import com.talsatra.dl.txn.Txns;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.common.collect.UnmodifiableIterator;

import java.sql.Timestamp;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class ReplicatorImpl implements Replicator {
    private static final Logger LOG = Logger.getLogger(ReplicatorImpl.class);
    // The format of the ID used for each replicate run is <baseId>-<suffix>.
    private final String idBase = UUID.randomUUID().toString();
    /**
     * Starts at 1 and increments atomically, so concurrent calls to replicate() get distinct run
     * ids such as "<uuid>-1" and "<uuid>-2".
     */
    private final AtomicLong idSuffix = new AtomicLong(1);  // Will be incremented for each replication
    
    private final ImmutableList<Source> sources;
    private final ImmutableList<Sink> sinks;
    private final String myServerId;
    private final Clock clock;
    private final long maxMillisSinceHeartbeat;
    private final UpsertResultHandler<Object, Object> bulkLoadResultHandler;
    private final UpsertResultHandler<Object, Object> incrementalUpdateResultHandler;

    public ReplicatorImpl(Iterable<Source> sources,
                          Iterable<Sink> sinks,
                          String myServerId,
                          long breakLockMaxMillisSinceHeartbeat,
                          UpsertResultHandler<Object, Object> bulkLoadResultHandler,
                          UpsertResultHandler<Object, Object> incrementalUpdateResultHandler) {
        this(sources, sinks, myServerId, ClockSystemImpl.INSTANCE, breakLockMaxMillisSinceHeartbeat, bulkLoadResultHandler, incrementalUpdateResultHandler);
    }
    
    @VisibleForTesting
    ReplicatorImpl(Iterable<Source> sources, 
                   Iterable<Sink> sinks, 
                   String myServerId, 
                   Clock clock, 
                   long breakLockMaxMillisSinceHeartbeat,
                   UpsertResultHandler<Object, Object> bulkLoadResultHandler,
                   UpsertResultHandler<Object, Object> incrementalUpdateResultHandler) {

        // ImmutableList.copyOf also rejects null elements with a NullPointerException.
        this.sources = ImmutableList.copyOf(Preconditions.checkNotNull(sources));
        this.sinks = ImmutableList.copyOf(Preconditions.checkNotNull(sinks));
        // An empty or null server id is rejected, because it identifies this server as the lock
        // holder.
        Preconditions.checkArgument(!Strings.isNullOrEmpty(myServerId), "myServerId");
        this.myServerId = myServerId;
        this.clock = Preconditions.checkNotNull(clock);
        this.maxMillisSinceHeartbeat = breakLockMaxMillisSinceHeartbeat;
        this.bulkLoadResultHandler = Preconditions.checkNotNull(bulkLoadResultHandler);
        this.incrementalUpdateResultHandler = Preconditions.checkNotNull(incrementalUpdateResultHandler);
    }

    @Override
    public ImmutableList<Source> getSources() {
        return sources;
    }

    @Override
    public ImmutableList<Sink> getSinks() {
        return sinks;
    }

    @Override
    public ReplicationResult replicate() {
        String id = nextId();
        if (LOG.isDebugEnabled()) {
            LOG.debug("[" + id + "] Replicating from " + sources.size() + " source(s) to " + sinks.size() + " sink(s).");
        }
        ReplicationResult.Builder rb = ReplicationResult.builder(myServerId, id);
        rb.totalTimeSw().start();
        
        // Each source/sink pair is locked, replicated and unlocked on its own, in list order. One
        // pair held by another server does not stop the others.
        for (Source src : sources) {
            for (Sink sink : sinks) {
                // Stats and timing are collected separately for each pair.
                ReplicationStats.Builder sb = rb.statsBuilder(src.getKey(), sink.getKey()); 
                sb.totalTimeSw().start();
                replicate(id, src, sink, sb);
                sb.totalTimeSw().stop();
            }
        }
        rb.totalTimeSw().stop();
        return rb.build();
    }
    
    private ReplicationState replicate(String id, Source src, Sink sink, ReplicationStats.Builder statsBuilder) {
        long startNanos = System.nanoTime();
        String srcKey = src.getKey();
        if (LOG.isDebugEnabled()) LOG.debug(logMsgPrefix(id, src, sink) + "Starting replication. src=" + src + ", sink=" + sink);
        AtomicReference<ReplicationState> stateRef;
        
        // try to lock the sink for replication
        try {
            // Lock this sink
            if (LOG.isDebugEnabled()) LOG.debug(logMsgPrefix(id, src, sink) + "Locking sink for replication. server=" + myServerId);
            // A lock held by another server surfaces as ReplicationInProgressException. That path
            // returns before the try/finally below, so only a lock this server holds is ever
            // completed or unlocked.
            ReplicationState state = sink.lockForReplication(srcKey, myServerId, maxMillisSinceHeartbeat);
            stateRef = new AtomicReference<>(state);
        } catch (ReplicationInProgressException e) {
            ReplicationState state = e.getState();
            if (LOG.isDebugEnabled()) LOG.debug(logMsgPrefix(id, src, sink) + "Replication is already in progress from another server, so nothing to do. (" + state + ")");
            return state;
        }

        // If we have reached this point, then the sink is locked for replication.  We should ensure that
        // the sink is unlocked for replication in a finally block

        if (LOG.isDebugEnabled()) LOG.debug(logMsgPrefix(id, src, sink) + "Successfully locked sink for replication: " + stateRef.get());
        
        // Assume replication not required unless we find otherwise.
        Timestamp tsBeforeStartingReplication = clock.nowTs();
        boolean replicationNeeded = false;
        boolean errorOccurred = false;
        
        try {
            Long sinkLatestTxnId = stateRef.get().getLatestReplicatedTxnId();
            // null sinkLatestTxnId means implicit BULK_LOAD: the sink is empty.
            if (sinkLatestTxnId == null) {
                if (LOG.isInfoEnabled()) LOG.info(logMsgPrefix(id, src, sink) + "BULK LOAD needed (sink has no data).");
                replicationNeeded = true;
                clearAndReplicateAll(id, src, sink, statsBuilder, stateRef, tsBeforeStartingReplication);
                return stateRef.get();
            }
            
            // Try to just replicate missing transactions if possible
            ImmutableList<Long> syncRepTxIds = sink.getSynchronousReplicationTxnIds(srcKey, sinkLatestTxnId);
            // The start point may be moved forward past txns the sink reports as synchronously
            // replicated. The value is never null here, because the null case returned above.
            sinkLatestTxnId = src.getNextTxnToReplicate(sinkLatestTxnId, syncRepTxIds);
            // The stored id is non-null at this point. The log only reports a real forward move.
            if (sinkLatestTxnId > stateRef.get().getLatestReplicatedTxnId() && LOG.isInfoEnabled()) {
                LOG.info(logMsgPrefix(id, src, sink) + 
                        "sync replication txId is fast-forwarded from " + stateRef.get().getLatestReplicatedTxnId() +
                        " to " + sinkLatestTxnId);
            }
            List<TxnMetadata<Object, Object>> txnsToReplicate; 
            
            try {
                // If the sink is older than the range the source still tracks, the source throws,
                // and the run falls back to a full bulk load below.
                txnsToReplicate = src.getTxns(sinkLatestTxnId, src.getTxnsBatchSize());
            } catch (TxnIdOutOfTrackedRangeException e) {
                // This exception means that the source doesn't have the changes the sink is missing. Bulk load.
                if (LOG.isInfoEnabled()) LOG.info(logMsgPrefix(id, src, sink) + "BULK LOAD needed (sink is too far behind the source). " + e.toString());
                replicationNeeded = true;
                clearAndReplicateAll(id, src, sink, statsBuilder, stateRef, tsBeforeStartingReplication);
                return stateRef.get();
            }
            
            // An empty list means the source has nothing newer than the sink's txn id.
            if (txnsToReplicate.isEmpty()) {
                // Source doesn't have any transactions that the sink is missing, so no replication is needed. 
                if (LOG.isDebugEnabled()) LOG.debug(logMsgPrefix(id, src, sink) + "Source doesn't have any unreplicated changes for this sink, so nothing to do.");
                // Even with nothing to copy, a fast-forwarded txn id is stored, so the next run
                // does not re-read the skipped range.
                stateRef.set(ReplicationState.builder(stateRef.get()).upToDateAsOf(tsBeforeStartingReplication).latestReplicatedTxnId(sinkLatestTxnId).build());
                return stateRef.get();
            }

            replicationNeeded = true;
            replicateMissing(id, src, sink, statsBuilder, stateRef, txnsToReplicate, tsBeforeStartingReplication);
            return stateRef.get();
        } catch (Throwable e) {
            // Mark 'errorOccurred' so that the finally block can log the error.
            errorOccurred = true;
            // Unchecked exceptions and errors are rethrown as they are, and checked ones are
            // wrapped in RuntimeException. Either way the exception leaves replicate(), and the
            // outer loop does not reach the remaining source/sink pairs.
            throw Throwables.propagate(e);
        } finally {
            if (errorOccurred) {
                if (LOG.isInfoEnabled()) LOG.info(logMsgPrefix(id, src, sink) + "Error. state=" + stateRef.get());
            } else if (LOG.isDebugEnabled()) {
                LOG.debug(logMsgPrefix(id, src, sink) + "Success. state=" + stateRef.get());
            }
            
            // tell the sink that the action is complete.
            // We only do this if an action was taken -- and we log no error if there was no action taken.
            if (statsBuilder.getActionTaken().isPresent()) {
                try {
                    sink.complete(statsBuilder.getActionTaken().get());
                } catch (Throwable t) {
                    LOG.error("Error from complete()", t);
                }
            }
            
            try {
                // The value returned from the try block was read before this line runs, so the
                // caller gets the state from before unlocking. Unlock failures are logged and
                // swallowed. An exception from the try block still propagates.
                stateRef.set(sink.unlockForReplication(stateRef.get()));
                // This log should only be INFO if we actually did something substantial.
                // note that we may still exit cleanly without having done anything in this replication run.
                Level level = replicationNeeded ? Level.INFO : Level.DEBUG;
                if (LOG.isEnabledFor(level)) {
                    // nanoTime is monotonic, so the elapsed time is unaffected by wall-clock
                    // changes.
                    long timeMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startNanos);
                    LOG.log(level, logMsgPrefix(id, src, sink) + "Done in " + timeMs + " ms. state=" + stateRef.get());
                }
            } catch (Throwable t) {
                LOG.error("Could not unlock sink. state=" + stateRef.get(), t);
            }
        }
    }

    /**
     * Perform a bulk load (start over from scratch) on this sink.
     * @param id Run ID for logging
     * @param src The source from which we are replicating
     * @param sink The sink to which we are replicating
     * @param statsBuilder ReplicationStats to update while we do this
     * @param stateRef Sink state that will be modified to reflect that bulk load is in progress.
     * @param tsBeforeStartingReplication The time at which this method was originally called.
     */
    private void clearAndReplicateAll(String id, 
                                      Source src, 
                                      Sink sink, 
                                      ReplicationStats.Builder statsBuilder, 
                                      AtomicReference<ReplicationState> stateRef,
                                      Timestamp tsBeforeStartingReplication) {
        // The action is recorded before the sink is touched, so complete(BULK_LOAD) is still
        // called if clearing or loading fails.
        statsBuilder.actionTaken(ReplicationAction.BULK_LOAD);
        
        // If the sink was up to date as of some time, tell the sink that a new load
        // is about to start and so that state will no longer be valid.
        if (stateRef.get().getUpToDateAsOf() != null) {
            stateRef.set(ReplicationState.builder(stateRef.get())
                    .upToDateAsOf(null)
                    .latestReplicatedTxnId(null)
                    .build());
            if (LOG.isDebugEnabled()) LOG.debug(logMsgPrefix(id, src, sink) + "  State: " + stateRef.get());
            stateRef.set(sink.replicationHeartbeat(stateRef.get()));
        }
        
        // prepare is called before clearAll, so the sink is told about the bulk load before any
        // rows are deleted.
        sink.prepare(ReplicationAction.BULK_LOAD);

        // Delete all data from the sink.  If this fails we don't attempt a bulk load, because it might result in polluted
        // data being left in the sink.
        clearAll(id, src, sink, statsBuilder, stateRef);
        
        // Transfer everything from the source to the sink
        long srcMaxTxnId = replicateAll(id, src, sink, statsBuilder, stateRef);
        
        // Record that replication is now up-to-date, and record the latest txnid.
        // We use tsBeforeStartingReplication for upToDateAsOf, since that time is
        // before the source and/or sink began the bulk load changes.
        stateRef.set(ReplicationState.builder(stateRef.get())
                .upToDateAsOf(tsBeforeStartingReplication)
                .latestReplicatedTxnId(srcMaxTxnId)
                .replicatingServerHeartbeat(null)
                .build());
    }
    
    /**
     * Empty the sink of all content.
     * @param id Run ID for logging
     * @param src The source from which we are replicating
     * @param sink The sink to which we are replicating
     * @param statsBuilder ReplicationStats to update while we do this
     * @param stateRef Sink state
     */
    private void clearAll(String id, Source src, Sink sink, ReplicationStats.Builder statsBuilder, AtomicReference<ReplicationState> stateRef) {
        if (LOG.isInfoEnabled()) LOG.info(logMsgPrefix(id, src, sink) + "Deleting all data from sink.");
        // Deletion is driven by the source's loaders. Each loader's full set of supported types is
        // deleted through the persisters for its primary type. An exception here stops the bulk
        // load before any data is loaded.
        for (Loader<Object, Object, Object> ldr : src.getLoaders()) {
            Object type = ldr.getType();
            Set<Object> typesToDelete = ldr.getAllSupportedTypes();
            List<Persister<Object, Object, Object>> persisters = Replicators.getPersistersForType(sink, type);
            for (Persister<Object, Object, Object> persister : persisters) {
                // The wrapper adds this persister's delete time to the delete stopwatch.
                persister = new TimingPersister<>(persister, statsBuilder.deleteTimeSw());
                persister.deleteDataOfType(typesToDelete, ReplicationAction.BULK_LOAD);
            }
        }
    }
    
    
    /**
     * Load all data from the source, from scratch.
     * Caller is responsible for clearing out the previous contents of the sink prior to calling this.
     * @param id Run ID for logging
     * @param src The source from which we are replicating
     * @param sink The sink to which we are replicating
     * @param statsBuilder The ReplicationStats to update as we do this
     * @param stateRef Sink state that will be updated as we do this.
     */
    private long replicateAll(String id, Source src, Sink sink, ReplicationStats.Builder statsBuilder, AtomicReference<ReplicationState> stateRef) {
        // Read once before any data is loaded. Every bulk-loaded item is tagged with this id, and
        // the sink records it as the latest replicated txn. The next incremental run starts from
        // it.
        long srcMaxTxnId = src.getMaxTxnId();
        UpsertResult.Builder<Object, Object> overallResultBuilder = UpsertResult.builder();
        
        if (LOG.isInfoEnabled()) LOG.info(logMsgPrefix(id, src, sink) + "Replicating all data from source.");
        
        for (Loader<Object, Object, Object> ldr : src.getLoaders()) {
            ldr = new TimingLoader<>(ldr, statsBuilder.loadTimeSw());
            Object type = ldr.getType();
            List<Persister<Object, Object, Object>> persisters = Replicators.getPersistersForType(sink, type);
            // Types with no persister in this sink are skipped, and their loader is never
            // iterated.
            if (persisters.isEmpty()) {
                if (LOG.isDebugEnabled()) LOG.debug(logMsgPrefix(id, src, sink) + "  No persister configured for data of type [" + type + "], so not replicating data of that type.");
                continue;
            }
            if (LOG.isInfoEnabled()) LOG.info(logMsgPrefix(id, src, sink) + "  Replicating all data of type [" + type + "] via " + persisters.size() + " persister(s)");

            // load & persist all data of this type
            Iterator<Object> all = ldr.getAll();
            int loadValuesBatchSize = ldr.getLoadingBatchSize();
            
            // The batch size must be positive, or Guava throws IllegalArgumentException. The last
            // batch may be shorter; for example, 250 items with a size of 100 gives batches of
            // 100, 100 and 50.
            UnmodifiableIterator<List<Object>> batches = Iterators.partition(all, loadValuesBatchSize);
            while (batches.hasNext()) {
                List<Object> batch = batches.next();
                statsBuilder.bulkLoadStats().incrementNumLoaded(batch.size());
                
                for (Persister<Object, Object, Object> p : persisters) {
                    if (LOG.isDebugEnabled()) LOG.debug(logMsgPrefix(id, src, sink) + "  Upserting batch of " + batch.size() + " items via " + p.getClass().getSimpleName());
                    // All items get the single max txn id read before loading began.
                    List<TxnIdAndValue<Object>> txnIdsAndValues = TxnIdAndValue.transform(srcMaxTxnId, batch);
                    UpsertResponse<Object, Object> ur = upsert(p, txnIdsAndValues, ReplicationAction.BULK_LOAD);
                    
                    bulkLoadResultHandler.handleIndividualResult(id, src, sink, ur.result);
                    overallResultBuilder.add(ur.result);
                    
                    // Add the stats from the persister
                    PersisterUpsertStats puStats = ur.stats;
                    statsBuilder.bulkLoadStats().incrementNumUpserts(puStats.getNumUpserts());
                    statsBuilder.addUpsertPrepareTimeMs(puStats.getPrepareTimeMs());
                    statsBuilder.addUpsertPersistTimeMs(puStats.getPersistTimeMs());
                    
                    // Heartbeat throughout the load process so the sink knows we are still alive
                    stateRef.set(ReplicationState.builder(stateRef.get()).replicatingServerHeartbeat(clock.nowTs()).build());
                    if (LOG.isDebugEnabled()) LOG.debug(logMsgPrefix(id, src, sink) + "  State: " + stateRef.get());
                    stateRef.set(sink.replicationHeartbeat(stateRef.get()));
                }
            }
        }
        
        // The overall result covers every batch and persister from this bulk load.
        bulkLoadResultHandler.handleOverallResult(id, src, sink, overallResultBuilder.build());

        return srcMaxTxnId;
    }
    
    /**
     * Update the sink so that it is consistent with the source, based on the transactions provided.
     * Caller is responsible for ensuring that the source and sink are in a state where this will work.
     * 
     * @param id Run ID
     * @param src The source from which we are replicating
     * @param sink The sink to which we are replicating
     * @param statsBuilder Replication stats to update during replication
     * @param stateRef Sink state, which we will update as we replicate
     * @param txns Explicit list of txns to replicate.
     * @param tsBeforeStartingReplication Timestamp before the source started looking for missing transactions.
     */
    private void replicateMissing(String id, 
                                  Source src, 
                                  Sink sink, 
                                  ReplicationStats.Builder statsBuilder, 
                                  AtomicReference<ReplicationState> stateRef, 
                                  List<TxnMetadata<Object, Object>> txns, 
                                  Timestamp tsBeforeStartingReplication) {
        
        final int numTxns = txns.size();
        ReplicationAction action = ReplicationAction.INCREMENTAL_UPDATE;
        // The action is recorded before any sink call, so complete() runs even if prepare or a
        // delete fails.
        statsBuilder.actionTaken(action);
        statsBuilder.incrementalUpdateStats().incrementNumTxns(numTxns);
        
        if (LOG.isInfoEnabled()) {
            // A full batch may be a truncated view of the backlog, so the count is shown as a
            // lower bound.
            String msg = numTxns < src.getTxnsBatchSize() ? "" + numTxns : ">= " + numTxns;
            LOG.info(logMsgPrefix(id, src, sink) + "INCREMENTAL UPDATE needed (sink is missing " + msg + " transactions).");
        }
        
        sink.prepare(action);
        
        // Track which IDs have already been upserted, so that we don't upsert them a second time if more
        // changes occurred later on.
        Set<TypedRef<Object,Object>> processedUpserts = Sets.newHashSet();
        UpsertResult.Builder<Object, Object> overallResultBuilder = UpsertResult.builder();
        
        // Replicate changes one-by-one.
        for (int txnIndex=0; txnIndex < txns.size(); txnIndex++) {
            final TxnMetadata<Object, Object> txn = txns.get(txnIndex);
            // Within one txn, deletes are applied before upserts.
            Map<Object, Set<TypedRef<Object, Object>>> deletedIdsByType = Txns.getDeletedIdsByType(txn);
            Map<Object, Set<TypedRef<Object, Object>>> upsertedIdsByType = Txns.getUpsertedIdsByType(txn);

            if (LOG.isDebugEnabled()) {
                final int numDeletes = totalSize(deletedIdsByType);
                final int numUpserts = totalSize(upsertedIdsByType);
                LOG.debug(logMsgPrefix(id, src, sink) +   "Replicating transaction: id=" + txn.getId() + 
                          ", numOps=" + txn.getOps().size() + 
                          ", numUpserts=" + numUpserts +
                          ", numDeletes=" + numDeletes);
            }
            // Delete all appropriate rows from the target
            for (Map.Entry<Object, Set<TypedRef<Object, Object>>> entry : deletedIdsByType.entrySet()) {
                final Object type = entry.getKey();
                final Set<TypedRef<Object, Object>> txnDeletedIds = entry.getValue();
                
                // Update stats
                statsBuilder.incrementalUpdateStats().incrementNumDeletes(txnDeletedIds.size());
                
                // No need to upsert these IDs now that they've been deleted!
                processedUpserts.removeAll(txnDeletedIds);
                
                List<Persister<Object, Object, Object>> persisters = Replicators.getPersistersForType(sink, type);
                for (Persister<Object, Object, Object> p : persisters) {
                    if (LOG.isDebugEnabled()) LOG.debug(logMsgPrefix(id, src, sink) + "  Deleting " + txnDeletedIds.size() + " items of type [" + type + "] via " + p.getClass().getSimpleName());
                    // Each deleted ref carries the id of the txn that deleted it.
                    List<TxnIdAndTypedRef<Object, Object>> txnIdsAndRefs = TxnIdAndTypedRef.transform(txn.getId(), txnDeletedIds);
                    p = new TimingPersister<>(p, statsBuilder.deleteTimeSw());
                    p.delete(txnIdsAndRefs, action);
                    
                    // Heartbeat after every delete operation so the sink knows that we are still alive.
                    // Keep this heartbeat inside the loops
                    stateRef.set(ReplicationState.builder(stateRef.get()).replicatingServerHeartbeat(clock.nowTs()).build());
                    stateRef.set(sink.replicationHeartbeat(stateRef.get()));
                }
            }
            

            // Upsert each changed object
            for (Map.Entry<Object, Set<TypedRef<Object, Object>>> entry : upsertedIdsByType.entrySet()) {
                final Object type = entry.getKey();
                final Set<TypedRef<Object, Object>> txnUpsertedIds = entry.getValue();
                // Upserts run only once per ref in a run. The loader returns the current value, so
                // a ref already upserted for an earlier txn already holds the latest data, and
                // later upserts of it are skipped here. Deletes take refs back out of
                // processedUpserts, so a ref that is re-created after a delete is loaded again.
                final Set<TypedRef<Object, Object>> idsOfObjectsToUpsert = ImmutableSet.copyOf(Sets.difference(txnUpsertedIds, processedUpserts));
                
                // Fast-forward if none of these were eligible.
                if (idsOfObjectsToUpsert.size() < txnUpsertedIds.size()) {
                    if (LOG.isDebugEnabled()) {
                        final int skippedUpserts = txnUpsertedIds.size() - idsOfObjectsToUpsert.size();
                        LOG.debug(logMsgPrefix(id, src, sink) + "  Fast-forwarding over " + skippedUpserts + " already upserted objects");
                    }
                    if (idsOfObjectsToUpsert.isEmpty()) {
                        continue;
                    }
                }
                
                // Check whether the source has the right loaders and the target has the right persisters
                Optional<Loader<Object, Object, Object>> optLdr = Replicators.getLoaderForType(src, type);
                // The skipped refs are not added to processedUpserts, so a later txn that upserts
                // them is looked at again.
                if (!optLdr.isPresent()) {
                    if (LOG.isDebugEnabled()) LOG.debug(logMsgPrefix(id, src, sink) + "  No loader configured for data of type [" + type + "], so not replicating these upserts: " + upsertedIdsByType.get(type));
                    continue;
                }
                Loader<Object, Object, Object> ldr = optLdr.get();
                
                List<Persister<Object, Object, Object>> persisters = Replicators.getPersistersForType(sink, type);
                if (persisters.isEmpty()) {
                    if (LOG.isDebugEnabled()) LOG.debug(logMsgPrefix(id, src, sink) + "  No persister configured for data of type [" + type + "], so not replicating these upserts: " + upsertedIdsByType.get(type));
                    continue;
                }
                
                if (LOG.isDebugEnabled()) LOG.debug(logMsgPrefix(id, src, sink) + "  Loading " + idsOfObjectsToUpsert.size() + " items of type [" + type + "] via " + ldr.getClass().getSimpleName());
                ldr = new TimingLoader<>(ldr, statsBuilder.loadTimeSw());
                // Only refs not already upserted are requested. The loader's values are current,
                // not as of this txn.
                Iterator<Object> all = ldr.get(idsOfObjectsToUpsert);
                int loadValuesBatchSize = ldr.getLoadingBatchSize();
                
                UnmodifiableIterator<List<Object>> batches = Iterators.partition(all, loadValuesBatchSize);
                while (batches.hasNext()) {
                    List<Object> batch = batches.next();
                    statsBuilder.incrementalUpdateStats().incrementNumLoaded(batch.size());
                    
                    for (Persister<Object, Object, Object> p : persisters) {
                        if (LOG.isDebugEnabled()) LOG.debug(logMsgPrefix(id, src, sink) + "  Upserting batch of " + batch.size() + " items of type [" + type + "] via " + p.getClass().getSimpleName());
                        
                        // We want to find the most recent transaction that affected this item.  Since the loader returns the latest values,
                        // we'll track that transaction as the most recent txnid associated with the object.
                        List<TxnIdAndValue<Object>> txnIdsAndValues = Lists.newArrayListWithCapacity(batch.size());
                        for (Object itemInBatch : batch) {
                            TypedRef<Object, Object> itemTypedRef = ldr.getTypedRef(itemInBatch);
                            long itemTxnId = getItemTxnId(itemTypedRef, txns, txnIndex);
                            txnIdsAndValues.add(new TxnIdAndValue<Object>(itemTxnId, itemInBatch));
                        }
                        
                        UpsertResponse<Object, Object> ur = upsert(p, txnIdsAndValues, ReplicationAction.INCREMENTAL_UPDATE);
                        
                        incrementalUpdateResultHandler.handleIndividualResult(id, src, sink, ur.result);
                        overallResultBuilder.add(ur.result);
                        
                        // Add the stats from the persister
                        PersisterUpsertStats puStats = ur.stats;
                        statsBuilder.incrementalUpdateStats().incrementNumUpserts(puStats.getNumUpserts());
                        statsBuilder.addUpsertPrepareTimeMs(puStats.getPrepareTimeMs());
                        statsBuilder.addUpsertPersistTimeMs(puStats.getPersistTimeMs());
                        
                        // Heartbeat throughout the upsert process so the sink knows that we are still alive
                        stateRef.set(ReplicationState.builder(stateRef.get()).replicatingServerHeartbeat(clock.nowTs()).build());
                        stateRef.set(sink.replicationHeartbeat(stateRef.get()));
                    }
                }
                
                // Mark these upserts as completed.
                processedUpserts.addAll(idsOfObjectsToUpsert);
                
            }
            
            // Record the progress made so far.
            stateRef.set(ReplicationState.builder(stateRef.get())
                    .upToDateAsOf(txn.getTs())
                    .latestReplicatedTxnId(txn.getId())
                    .replicatingServerHeartbeat(clock.nowTs())
                    .build());
            
            if (LOG.isDebugEnabled()) LOG.debug(logMsgPrefix(id, src, sink) + "  State: " + stateRef.get());
            stateRef.set(sink.replicationHeartbeat(stateRef.get()));
        }
        
        incrementalUpdateResultHandler.handleOverallResult(id, src, sink, overallResultBuilder.build());

        // Record that replication is now up-to-date, and record the latest txnid
        Timestamp upToDateAsOfTs = numTxns < src.getTxnsBatchSize() ?
                // If we loaded fewer than a full batch of transactions, then we reached the end of the log, and are caught up.
                tsBeforeStartingReplication :
                // Otherwise, we still have work to do -- we filled up a full batch of transactions, so we'll come back for more on the next iteration.
                stateRef.get().getUpToDateAsOf();
        // Clearing the heartbeat marks this server as no longer actively writing. The txn id was
        // already set by the last per-txn update.
        stateRef.set(ReplicationState.builder(stateRef.get())
                .upToDateAsOf(upToDateAsOfTs)
                .replicatingServerHeartbeat(null)
                .build());
    }
    
    private UpsertResponse<Object, Object> upsert(Persister<Object, Object, Object> p, List<TxnIdAndValue<Object>> txnIdsAndValues, ReplicationAction action) {
        return p.upsert(txnIdsAndValues, action);
    }
    
    /**
     * Get the txnid to use when upserting the given item.  We use the latest upsert of this item among the given
     * txns (starting at txnIndex) that occurred before any later delete of this item.
     */
    private long getItemTxnId(TypedRef<Object, Object> ref, List<TxnMetadata<Object, Object>> txns, int txnIndex) {
        // Picks the txn id to record for an item loaded while applying txns[txnIndex]. Scanning
        // stops at the first later txn that deletes the item, and the id moves forward with each
        // later upsert before that. For example, with txn ids [10, 11, 12, 13], txnIndex 0, and
        // the item upserted in 10 and 12 and deleted in 13, the result is 12. If the delete were
        // in 11, the result would be 10.
        long itemTxnId = txns.get(txnIndex).getId();
        for (int i=txnIndex + 1; i < txns.size(); i++) {
            TxnMetadata<Object,Object> txn = txns.get(i);
            if (txn.containsRef(TxnOpType.DELETE, ref)) {
                break;
            }
            if (txn.containsRef(TxnOpType.UPSERT, ref)) {
                itemTxnId = txn.getId();
            }
        }
        return itemTxnId;
    }
    
    private String nextId() {
        return idBase + "-" + idSuffix.getAndIncrement();
    }

    /**
     * Produces a prefix such as "[<uuid>-3] [srcKey=>sinkKey] ".
     */
    private static String logMsgPrefix(String id, Source src, Sink sink) {
        return new StringBuilder(100)
            .append("[").append(id).append("] [")
            .append(src.getKey()).append("=>").append(sink.getKey())
            .append("] ").toString();
    }
    
    /** @return The sum of the sizes of all the sets in the given map */
    private static <K, E> int totalSize(Map<K, Set<E>> mapOfSets) {
        int totalSize = 0;
        for (Set<E> set : mapOfSets.values()) {
            // Null sets in the map count as zero.
            if (set != null) {
                totalSize += set.size();
            }
        }
        return totalSize;
    }
    
}
