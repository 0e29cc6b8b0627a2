/*
 * Keeps, in one Elasticsearch index, a per-source replication state document that works as a lock
 * and progress marker, plus short-lived documents recording transaction ids replicated
 * synchronously. Lock, heartbeat and unlock use optimistic concurrency: getReplicationState reads
 * a document with its seqNo and primaryTerm, and saveReplicationState writes only if those still
 * match, so a lost race surfaces as a 409 conflict. Every request goes through getClient, which
 * first forces the lazily built repo, created with the schema of both entities. prepare and
 * complete bracket a replication action by turning the index's background refresh off and back on.
 * Both document kinds share the index and are told apart by their "_t" type key.
 */
package com.talsatra.dl.repo.es;

import com.talsatra.dl.core.base.Clock;
import com.talsatra.dl.core.base.ClockSystemImpl;
import com.talsatra.dl.core.base.Timestamps;
import com.talsatra.dl.replicator.ReplicationAction;
import com.talsatra.dl.replicator.ReplicationInProgressException;
import com.talsatra.dl.replicator.ReplicationState;
import com.talsatra.dl.replicator.Sink;
import com.talsatra.dl.replicator.SynchronousReplicationState;
import com.talsatra.dl.repo.Entity;
import com.talsatra.dl.repo.PersistenceMetadata;
import com.talsatra.dl.repo.PersistenceMetadataImpl;
import com.talsatra.dl.repo.Schema;
import com.talsatra.dl.repo.cdt.CdtEntity;
import com.talsatra.dl.repo.cdt.CdtRepo;
import com.talsatra.dl.repo.cdt.CdtRepoLazyInitializer;
import com.talsatra.dl.repo.cdt.CdtSchema;
import com.talsatra.dl.repo.cdt.ReplicationStateCdt;
import com.talsatra.dl.repo.cdt.SynchronousReplicationStateCdt;
import com.talsatra.dl.repo.es.client.ClientProvider;
import com.talsatra.dl.repo.es.schema.SchemaGenerator;
import com.appiancorp.suiteapi.type.Datatype;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.apache.log4j.Logger;
import org.elasticsearch.ElasticsearchStatusException;
import org.elasticsearch.action.bulk.BulkRequest;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.action.get.GetRequest;
import org.elasticsearch.action.get.GetResponse;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.index.IndexResponse;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.support.WriteRequest;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.index.IndexSettings;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.seqno.SequenceNumbers;
import org.elasticsearch.rest.RestStatus;
import org.elasticsearch.search.SearchHits;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.search.sort.SortOrder;

/**
 * Holds no per-call state besides the clock; everything shared between servers lives in the index,
 * so concurrent instances coordinate only through document seqNo and primaryTerm checks.
 */
abstract public class SinkEsImpl implements Sink {
    private static final Logger LOG = Logger.getLogger(SinkEsImpl.class);
    /**
     * Result cap for getSynchronousReplicationTxnIds; because results are sorted ascending, a
     * single call returns at most the lowest 10000 matching ids.
     */
    public static final int SYNC_REP_QUERY_MAX_RESULT = 10000;

    /**
     * Name of the index holding both document kinds; also serves as the sink key and the log
     * prefix, and must be non-empty.
     */
    private final String indexKey;
    private final ClientProvider clientProvider;

    /**
     * Lazily initialized; the repo is set up on first access.
     */
    private final Supplier<CdtRepo> repoSupplier;

    private final Set<Datatype> sinkPersistedDts;
    private final Entity<Datatype> replicationStateEntity;
    private final Entity<Datatype> synchronousReplicationStateEntity;
    private final Schema<Datatype> schema;

    /**
     * Values written into each document's "_t" field so the two kinds sharing one index can be
     * told apart; the synchronous search filters on the second one.
     */
    private final String replicationStateTypeKey;
    private final String synchronousReplicationStateTypeKey;

    /**
     * Not final so tests can replace it; supplies the lock heartbeat timestamps and the "_ts"
     * value of synchronous documents.
     */
    private Clock clock;

    /**
     * Constructor.
     *
     * @param indexKey see {@link SinkEsImpl#indexKey}
     * @param clientProvider see {@link SinkEsImpl#clientProvider}
     * @param repo see {@link SinkEsImpl#repoSupplier}
     * @param sinkPersistedDts see {@link SinkEsImpl#sinkPersistedDts}
     */
    public SinkEsImpl(String indexKey,
                      ClientProvider clientProvider,
                      CdtRepo repo,
                      Set<Datatype> sinkPersistedDts) {
        // Null and the empty string are both rejected with IllegalArgumentException.
        Preconditions.checkArgument(indexKey != null && !indexKey.isEmpty(), "indexKey");
        this.indexKey = indexKey;

        this.clientProvider = Preconditions.checkNotNull(clientProvider, "clientProvider");

        // The repo is only null-checked here and wrapped below, so the constructor itself sends no
        // request to the index.
        Preconditions.checkNotNull(repo, "repo");
        this.sinkPersistedDts = Preconditions.checkNotNull(sinkPersistedDts, "sinkPersistedDts");

        // Entity for the replication state
        Datatype replicationStateDt = ReplicationStateCdt.getDatatype();
        // Replication state documents use the source key as a non-generated id, giving one
        // document per source; saveReplicationState writes with id sourceKey and
        // getReplicationState fetches by it.
        PersistenceMetadata replicationStateMd = PersistenceMetadataImpl.builder()
                .idPropertyName("sourceKey")
                .isGeneratedId(false)
                .build();
        this.replicationStateEntity = CdtEntity.entity(replicationStateDt, replicationStateMd);
        this.replicationStateTypeKey = SchemaGenerator.getTypeKey(replicationStateDt);

        // Entity for the synchronous replication state
        Datatype synchronousReplicationStateDt = SynchronousReplicationStateCdt.getDatatype();
        // Synchronous state documents carry a TTL of 15 minutes, that is 900,000 ms, so their txn
        // ids are only meant to be found within roughly that window after writing.
        PersistenceMetadata synchronousReplicationStateMd = PersistenceMetadataImpl.builder()
                .idPropertyName("id")
                .ttlMsBeforeDeletion(TimeUnit.MINUTES.toMillis(15))  // TODO: Is 15 minutes too long?
                .build();
        this.synchronousReplicationStateEntity = CdtEntity.entity(synchronousReplicationStateDt, synchronousReplicationStateMd);
        this.synchronousReplicationStateTypeKey = SchemaGenerator.getTypeKey(synchronousReplicationStateDt);

        this.schema = CdtSchema.builder()
                .addEntities(replicationStateEntity, synchronousReplicationStateEntity)
                .build();

        this.repoSupplier = new CdtRepoLazyInitializer(
                repo,
                schema);

        this.clock = ClockSystemImpl.INSTANCE;
    }

    @VisibleForTesting
    void setClock(Clock clock) {
        this.clock = Preconditions.checkNotNull(clock);
    }

    /**
     * getRepo is called only for its side effect, so the repo's lazy setup has always run before
     * the first request made through the client.
     */
    private RestHighLevelClient getClient() {
        getRepo();  // Forces the repo to be initialized
        return clientProvider.get();
    }

    private CdtRepo getRepo() {
        return repoSupplier.get();
    }

    @Override
    public String getKey() {
        return indexKey;
    }

    /**
     * Must be paired with complete, which is the only place in this class that turns background
     * refresh back on.
     */
    @Override
    public void prepare(ReplicationAction action) {
        IndexManager.disableBackgroundRefresh(getClient(), indexKey);
    }

    @Override
    public void complete(ReplicationAction action) {
        // Sets the Elasticsearch default interval rather than any value the index had before
        // prepare, then forces one refresh so writes made while refresh was off become searchable.
        IndexManager.setBackgroundRefreshInterval(
                getClient(),
                indexKey,
                IndexSettings.DEFAULT_REFRESH_INTERVAL.getSeconds());  // Restore the default interval
        IndexManager.refreshIndex(getClient(), indexKey);
    }

    /**
     * Reads the current state, decides whether the requesting server may take the lock, and writes
     * the new state conditionally; the returned state carries the seqNo and primaryTerm from that
     * write for the caller's later heartbeat or unlock.
     */
    @Override
    public ReplicationState lockForReplication(String sourceKey, String requestingServer, long maxMillisSinceHeartbeat) throws ReplicationInProgressException {
        ReplicationState oldState = getReplicationState(sourceKey);
        ReplicationState newState;

        // The unassigned seqNo and primaryTerm make saveReplicationState use a create, so if two
        // servers lock a new source at the same moment only one write succeeds and the other gets
        // a 409.
        if (oldState == null) {
            /*
             * There isn't any replication state. The index is fresh.
             * We can control the initialization values in order to
             * prevent broken optimistic locking.
             */
            newState = new ReplicationState(sourceKey,
                    SequenceNumbers.UNASSIGNED_SEQ_NO,
                    SequenceNumbers.UNASSIGNED_PRIMARY_TERM,
                    null,
                    null,
                    requestingServer,
                    clock.nowTs());
            if (LOG.isDebugEnabled()) {
                LOG.debug(logMsgPrefix() + "No previously saved replication state.");
            }
        } else if (!oldState.isReplicationInProgress()) {
            /*
             * Replication is not currently in progress. We're good
             * to go for this server.
             */
            newState = ReplicationState.builder(oldState)
                    .replicatingServer(requestingServer)
                    .replicatingServerHeartbeat(clock.nowTs())
                    .build();
            if (LOG.isDebugEnabled()) {
                LOG.debug(logMsgPrefix() + "Replication is not currently in progress. state=" + oldState);
            }
        } else {
            // Replication is currently in progress. 
            // Check the last heartbeat time and break the lock if necessary.
            Timestamp heartbeat = oldState.getReplicatingServerHeartbeat();
            // Lock held: it is taken over when the requester already holds it, or when the stored
            // heartbeat is stale relative to now by maxMillisSinceHeartbeat; otherwise the caller
            // gets ReplicationInProgressException with the current state.
            Timestamp now = clock.nowTs();
            if (oldState.getReplicatingServer().equals(requestingServer) ||
                    Timestamps.isBehindByMoreThan(heartbeat, now, maxMillisSinceHeartbeat)) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug(logMsgPrefix() + "Replication is in progress, but the heartbeat is old; will attempt to break the lock. state=" + oldState);
                }
                // newState keeps oldState's seqNo and primaryTerm, so the takeover only succeeds
                // if nobody rewrote the document since it was read; two servers breaking the same
                // stale lock cannot both win.
                newState = ReplicationState.builder(oldState)
                        .replicatingServer(requestingServer)
                        .replicatingServerHeartbeat(clock.nowTs())
                        .build();
            } else {
                if (LOG.isDebugEnabled()) {
                    LOG.debug(logMsgPrefix() + "Replication is already in progress. state=" + oldState);
                }
                throw new ReplicationInProgressException(oldState);
            }
        }

        try {
            // The response's seqNo and primaryTerm replace the ones just used; a caller that kept
            // the older pair would fail its next conditional write.
            IndexResponse ir = saveReplicationState(newState);
            return ReplicationState.builder(newState)
                    .seqNo(ir.getSeqNo())
                    .primaryTerm(ir.getPrimaryTerm())
                    .build();
        } catch (ElasticsearchStatusException e) {
            // Only a 409 means another writer won the race; every other status error propagates
            // unchanged.
            if (e.status() != RestStatus.CONFLICT) {
                throw e;
            }
            LOG.debug(logMsgPrefix() + "Version conflict trying to set replication state: oldState=" + oldState + ", newState=" + newState, e);
            // Re-reads the document so the exception reports the state that the winning writer
            // stored.
            ReplicationState state = getReplicationState(sourceKey);
            throw new ReplicationInProgressException(state, e);
        }
    }

    @Override
    public void appendSynchronousReplicationTxnIds(Map<String, Set<Long>> sourceKeyToReplicatedTxnIds) {
        // Null or empty input sends no request at all.
        if (sourceKeyToReplicatedTxnIds == null || sourceKeyToReplicatedTxnIds.isEmpty()) {
            return;
        }

        // Build up all the state objects in memory
        Set<Map<String, Object>> jsonMaps = new HashSet<>();
        for (Map.Entry<String, Set<Long>> entry : sourceKeyToReplicatedTxnIds.entrySet()) {
            String source = entry.getKey();
            entry.getValue().stream()
                    .map(txnId -> new SynchronousReplicationState(source, txnId))
                    .map(SynchronousReplicationStateCdt::toMap)
                    .map(synchronousReplicationState -> {
                        // "_t" lets the txn id search pick out these documents from the shared
                        // index; clock.nowMillis is called once per document, so "_ts" values
                        // within one call can differ.
                        synchronousReplicationState.put("_t", synchronousReplicationStateTypeKey);
                        // "_ts" is what the TTL cleanup of these documents selects on.
                        synchronousReplicationState.put("_ts", Long.toString(clock.nowMillis()));
                        return synchronousReplicationState;
                    })
                    .forEach(jsonMaps::add);
        }

        // Store all the objects in a single bulk request
        BulkRequest bulkRequest = new BulkRequest()
                .setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE);

        for (Map<String, Object> m : jsonMaps) {
            // With create(true), an id already present makes that item fail; the bulk response
            // then reports failures and the whole call throws IllegalStateException, although
            // other items in the same bulk may already be stored.
            bulkRequest.add(new IndexRequest(indexKey)
                    .source(m)
                    .create(true)  // We want to fail if the document already exists
                    .id(m.get("id").toString()));
        }

        try {
            BulkResponse br = getClient().bulk(bulkRequest, RequestOptions.DEFAULT);
            if (br.hasFailures()) {
                throw new IllegalStateException("Failed to store txn ids from synchronous replication: " + br.buildFailureMessage() + " txnIds=" + sourceKeyToReplicatedTxnIds);
            }
        } catch (IOException e) {
            // Transport failures are rethrown unchecked, so callers see IllegalStateException for
            // both failed items and failed requests.
            throw new IllegalStateException("Failed to execute bulk request", e);
        }
    }

    @Override
    public ImmutableList<Long> getSynchronousReplicationTxnIds(String sourceKey, long sinceTxnId) {

        // Note: the data is stored with a TTL of 15 minutes (see PersistenceMetadata
        // for the synchronousReplicationStateEntity)
        BoolQueryBuilder qb = QueryBuilders.boolQuery()
                .filter(QueryBuilders.termQuery("_t", synchronousReplicationStateTypeKey))
                .must(QueryBuilders.termQuery("sourceKey", sourceKey))
                .must(QueryBuilders.rangeQuery("txnId").gt(sinceTxnId));

        // txnId is read from doc values instead of the source document, and the same field drives
        // both the range filter and the sort.
        SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder()
                .query(qb)
                .docValueField("txnId")
                .size(SYNC_REP_QUERY_MAX_RESULT)
                .sort("txnId", SortOrder.ASC);  // Consistent ordering of the results

        SearchRequest searchRequest = new SearchRequest(indexKey)
                .source(searchSourceBuilder);

        try {
            SearchResponse searchResponse = getClient().search(searchRequest, RequestOptions.DEFAULT);
            SearchHits hits = searchResponse.getHits();

            ImmutableList.Builder<Long> txnIds = ImmutableList.builder();

            // The doc value is cast to Number and widened with longValue, since the client may
            // return it as Integer or Long.
            hits.forEach(hit -> txnIds.add(((Number) hit.getFields().get("txnId").getValue()).longValue()));

            // TODO: Should we throw an exception if the number of txn ids returned equals SYNC_REP_QUERY_MAX_RESULT?

            return txnIds.build();
        } catch (IOException e) {
            throw new IllegalStateException("Failed to search for request [" + searchRequest + "] on index [" + indexKey + "]", e);
        }

    }

    @VisibleForTesting
    IndexResponse saveReplicationState(ReplicationState state) {
        if (LOG.isDebugEnabled()) {
            LOG.debug(logMsgPrefix() + "Saving state: " + state);
        }
        Map<String, Object> m = ReplicationStateCdt.toMap(state);
        m.put("_t", replicationStateTypeKey);

        IndexRequest indexRequest = new IndexRequest(indexKey)
                .id(state.getSourceKey())
                .source(m);

        // These are the values lockForReplication gives a state that was never saved. Such a write
        // uses create so it fails if the document already exists; every other write is conditional
        // on the seqNo and primaryTerm read earlier. In both cases a concurrent writer causes a
        // version conflict (409 CONFLICT) instead of a silent overwrite.
        if (state.getSeqNo() == SequenceNumbers.UNASSIGNED_SEQ_NO &&
                state.getPrimaryTerm() == SequenceNumbers.UNASSIGNED_PRIMARY_TERM) {
            indexRequest.create(true);
        } else {
            indexRequest.setIfSeqNo(state.getSeqNo());
            indexRequest.setIfPrimaryTerm(state.getPrimaryTerm());
        }

        try {
            return getClient().index(indexRequest, RequestOptions.DEFAULT);
        } catch (IOException e) {
            throw new IllegalStateException("Failed to save replication state for index [" + indexKey + "]", e);
        }
    }

    @Override
    public ReplicationState unlockForReplication(ReplicationState state) {
        ReplicationState persistedState = getReplicationState(state.getSourceKey());
        validatePersistedReplicationStateForUpdate(persistedState, state);

        // Clearing the server and heartbeat is what releases the lock; seqNo and primaryTerm are
        // kept for the conditional write.
        state = ReplicationState.builder(state)
                .replicatingServer(null)
                .replicatingServerHeartbeat(null)
                .build();
        IndexResponse ir = saveReplicationState(state);
        return ReplicationState.builder(state)
                .seqNo(ir.getSeqNo())
                .primaryTerm(ir.getPrimaryTerm())
                .build();
    }

    @Override
    public ReplicationState replicationHeartbeat(ReplicationState state) {
        if (state.getReplicatingServer() == null || state.getReplicatingServerHeartbeat() == null) {
            throw new IllegalArgumentException("The replicating sever address and heartbeat must be non-null. " + state);
        }

        ReplicationState persistedState = getReplicationState(state.getSourceKey());
        validatePersistedReplicationStateForUpdate(persistedState, state);

        IndexResponse ir = saveReplicationState(state);
        return ReplicationState.builder(state)
                .seqNo(ir.getSeqNo())
                .primaryTerm(ir.getPrimaryTerm())
                .build();
    }

    /**
     * Throws IllegalStateException if no state exists, no replication is in progress, or another
     * server holds the lock, checked in that order; the replicating server comparison is only
     * reached once a lock is known to exist.
     */
    private void validatePersistedReplicationStateForUpdate(ReplicationState persistedState, ReplicationState requestedNewState) {
        if (persistedState == null) {
            throw new IllegalStateException("Sink doesn't have persisted state. requestedNewState=" + requestedNewState);
        } else if (!persistedState.isReplicationInProgress()) {
            throw new IllegalStateException("Sink is not locked. persistedState=" + persistedState + ", requestedNewState=" + requestedNewState);
        } else if (!persistedState.getReplicatingServer().equals(requestedNewState.getReplicatingServer())) {
            throw new IllegalStateException("Sink is locked by another server. persistedState=" + persistedState + ", requestedNewState=" + requestedNewState);
        }
    }

    @Override
    public ReplicationState getReplicationState(String sourceKey) {
        RestHighLevelClient client = getClient();
        try {
            GetResponse gr = client.get(new GetRequest(indexKey, sourceKey), RequestOptions.DEFAULT);
            ReplicationState state = null;
            if (gr.isExists()) {
                Map<String, Object> m = gr.getSourceAsMap();
                state = ReplicationStateCdt.fromMap(m, gr.getSeqNo(), gr.getPrimaryTerm());
            }
            return state;
        } catch (IOException e) {
            throw new IllegalStateException("Failed to get replication state for index [" + indexKey + "]", e);
        }
    }

    @Override
    public ImmutableMap<String, Optional<Timestamp>> getUpToDateAsOf(Set<String> sourceKeys) {
        ImmutableMap.Builder<String, Optional<Timestamp>> upToDateAsOfTimestamps = ImmutableMap.builder();

        for (String sourceKey : sourceKeys) {
            ReplicationState rs = getReplicationState(sourceKey);

            Timestamp upToDateAsOf = (rs == null) ? null : rs.getUpToDateAsOf();
            upToDateAsOfTimestamps.put(sourceKey, Optional.fromNullable(upToDateAsOf));
        }

        return upToDateAsOfTimestamps.build();
    }

    @Override
    public Optional<Timestamp> getOldestUpToDateAsOf(Set<String> sourceKeys) {
        Collection<Optional<Timestamp>> upToDateAsOfTimestamps = getUpToDateAsOf(sourceKeys).values();
        Timestamp oldest = null;

        for (Optional<Timestamp> ts : upToDateAsOfTimestamps) {
            if (!ts.isPresent()) {
                // At least one timestamp is absent, so we can't return any date as definitely older than any other date
                return Optional.absent();
            } else if (oldest == null || ts.get().before(oldest)) {
                oldest = ts.get();
            }
        }

        return Optional.fromNullable(oldest);
    }

    @Override
    public ImmutableMap<String, Optional<ReplicationAction>> getCurrentReplicationAction(Set<String> sourceKeys) {
        ImmutableMap.Builder<String, Optional<ReplicationAction>> result = ImmutableMap.builder();

        for (String sourceKey : sourceKeys) {
            ReplicationState rs = getReplicationState(sourceKey);
            if (rs == null || !rs.isReplicationInProgress()) {
                result.put(sourceKey, Optional.absent());
            } else {
                ReplicationAction action = (rs.getUpToDateAsOf() == null) ? ReplicationAction.BULK_LOAD : ReplicationAction.INCREMENTAL_UPDATE;
                result.put(sourceKey, Optional.of(action));
            }
        }

        return result.build();
    }

    @Override
    public void deleteAll() {
        // TODO: What should we do about this?
        throw new UnsupportedOperationException();
    }

    /**
     * Gives "[indexKey] " so log lines from different sinks can be told apart.
     */
    private String logMsgPrefix() {
        return "[" + getKey() + "] ";
    }
}
