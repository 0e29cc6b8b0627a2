/*
 * Runs an Elasticsearch-backed sink against a test node in three ways. A replicator copies an
 * in-memory item source into the repo, first with a bulk load and then by replaying txns. The
 * sink's lock, heartbeat and unlock are read back from the index. Synchronous-replication txn ids
 * are stored, read back and aged out. The class builds one repo and one ItemSink and every test
 * shares them, so each test uses its own source keys ("src", "lock", "sync", "other") to keep its
 * replication state apart from the others.
 */
package com.talsatra.dl.repo.es;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.talsatra.dl.cdt.DatatypeBuilder;
import com.talsatra.dl.core.base.Clock;
import com.talsatra.dl.core.base.ClockSystemImpl;
import com.talsatra.dl.query.SortInfo;
import com.talsatra.dl.query.cdt.CdtQuery;
import com.talsatra.dl.replicator.Loader;
import com.talsatra.dl.replicator.Persister;
import com.talsatra.dl.replicator.ReplicationAction;
import com.talsatra.dl.replicator.ReplicationInProgressException;
import com.talsatra.dl.replicator.ReplicationState;
import com.talsatra.dl.replicator.ReplicatorImpl;
import com.talsatra.dl.replicator.Sink;
import com.talsatra.dl.replicator.Source;
import com.talsatra.dl.replicator.TxnIdAndTypedRef;
import com.talsatra.dl.replicator.TxnIdAndValue;
import com.talsatra.dl.replicator.UpsertAsyncResponse;
import com.talsatra.dl.replicator.UpsertResponse;
import com.talsatra.dl.replicator.UpsertResult;
import com.talsatra.dl.replicator.UpsertResultHandler;
import com.talsatra.dl.replicator.stats.PersisterUpsertStats;
import com.talsatra.dl.repo.PersistenceMetadataImpl;
import com.talsatra.dl.repo.TypedRef;
import com.talsatra.dl.repo.TypedRefImpl;
import com.talsatra.dl.repo.cdt.CdtEntity;
import com.talsatra.dl.repo.cdt.CdtPersistRequest;
import com.talsatra.dl.repo.cdt.CdtQueryRequest;
import com.talsatra.dl.repo.cdt.CdtSchema;
import com.talsatra.dl.repo.cdt.SynchronousReplicationStateCdt;
import com.talsatra.dl.repo.es.schema.SchemaGenerator;
import com.talsatra.dl.txn.TxnMetadata;
import com.talsatra.dl.txn.TxnMetadataImpl;
import com.talsatra.dl.txn.TxnOpImpl;
import com.talsatra.dl.txn.TxnOpType;
import com.appiancorp.suiteapi.type.Datatype;
import com.appiancorp.suiteapi.type.TypedValue;
import com.appiancorp.type.TalsatraTypeLong;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.LongStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class SinkEsImplTest {
  /**
   * Item values are Object[] in field order: index 0 holds itemId and index 1 holds name, which is
   * how items(), value() and getTypedRef read them.
   */
  private static final Datatype ITEM = DatatypeBuilder.recordBuilder(7001).qName("urn:test", "Item").name("Item")
      .addField("itemId", TalsatraTypeLong.INTEGER).addField("name", TalsatraTypeLong.STRING).build();
  /**
   * Static, so it collects across replicate calls: each overall result appends its successful
   * count, and the first test expects one entry per replicate call.
   */
  private static final List<Integer> SUCCESSFUL = new ArrayList<>();
  private static final UpsertResultHandler<Object, Object> HANDLER = new UpsertResultHandler<Object, Object>() {
    // Per-value results are ignored; only the overall count is checked.
    public void handleIndividualResult(String id, Source source, Sink sink, UpsertResult<Object, Object> r) {
    }

    public void handleOverallResult(String id, Source source, Sink sink, UpsertResult<Object, Object> r) {
      SUCCESSFUL.add(r.getNumSuccessful());
    }
  };

  private static CdtRepoEsImpl repo;
  private static ItemSink sink;

  @BeforeClass
  public static void setUp() {
    repo = EsTestNode.repo("sink");
    // "itemId", not "id": the sink's own types use "id" as a keyword field in the same index.
    repo.registerSchema(CdtSchema.schema(CdtEntity.entity(ITEM, PersistenceMetadataImpl.builder().idPropertyName("itemId").build())));
    // Built after the schema is registered; the ItemSink constructor reads the static repo field,
    // so repo must be set before this line runs.
    sink = new ItemSink();
  }

  @AfterClass
  public static void tearDown() {
    // Closes the shared repo once, after every test in the class has run.
    repo.close();
  }

  @Test
  public void replicatesBulkLoadThenIncrementalUpdate() {
    ItemSource src = new ItemSource();
    src.items.put(1L, "a");
    src.items.put(2L, "b");
    // The first txn gets id 1 because txn() numbers each txn as the list size plus one.
    src.txn(TxnOpType.UPSERT, 1, 2);
    // The same handler is passed in both handler positions, so SUCCESSFUL gets an entry each time
    // the replicator reports an overall result.
    ReplicatorImpl replicator = new ReplicatorImpl(ImmutableList.of(src), ImmutableList.of(sink), "server1", 60_000, HANDLER, HANDLER);

    // The test expects a bulk load here: the sink holds no replicated txn id for "src" yet, and
    // the items come through getAll.
    assertEquals(ReplicationAction.BULK_LOAD, replicator.replicate().getStats("src", sink.getKey()).getActionTaken().get());
    assertEquals(ImmutableList.of("1:a", "2:b"), items());

    // Txn 2 upserts items 1 and 3. Txn 3 deletes item 2, which is removed from the map first so
    // that get() can no longer return it.
    src.items.put(1L, "a2");
    src.items.put(3L, "c");
    src.txn(TxnOpType.UPSERT, 1, 3);
    src.items.remove(2L);
    src.txn(TxnOpType.DELETE, 2);

    // This time only txns after id 1 are replayed: getTxns(1, 100) returns txns 2 and 3.
    assertEquals(ReplicationAction.INCREMENTAL_UPDATE, replicator.replicate().getStats("src", sink.getKey()).getActionTaken().get());
    assertEquals(ImmutableList.of("1:a2", "3:c"), items());
    // First entry: items 1 and 2 from the bulk load. Second entry: items 1 and 3 upserted in txn
    // 2. The delete is not counted.
    assertEquals(ImmutableList.of(2, 2), SUCCESSFUL);
    ReplicationState state = sink.getReplicationState("src");
    // 3 is the source's max txn id, the size of its txn list.
    assertEquals(Long.valueOf(3), state.getLatestReplicatedTxnId());
    assertFalse(state.isReplicationInProgress());
  }

  @Test
  public void keepsLockHeartbeatAndUnlockInTheIndex() throws Exception {
    // Key "lock" is used only by this test, so no other test's state interferes.
    ReplicationState locked = sink.lockForReplication("lock", "serverA", 60_000);
    assertEquals("serverA", sink.getReplicationState("lock").getReplicatingServer());
    try {
      // The lock is still held within its 60_000 timeout, so the exception carries serverA's
      // state.
      sink.lockForReplication("lock", "serverB", 60_000);
      fail("lock of another server taken");
    } catch (ReplicationInProgressException e) {
      assertEquals("serverA", e.getState().getReplicatingServer());
    }
    // serverC read the state before serverA saved its lock: the conditional save conflicts.
    ItemSink late = new ItemSink() {
      // The first getReplicationState call returns null, so the lock attempt sees no state; any
      // later call reads the index for real.
      private boolean read;

      @Override
      public ReplicationState getReplicationState(String sourceKey) {
        if (read) {
          return super.getReplicationState(sourceKey);
        }
        read = true;
        return null;
      }
    };
    try {
      // The index already holds serverA's state, so the conditional save fails and the exception
      // reports serverA.
      late.lockForReplication("lock", "serverC", 60_000);
      fail("lock taken over a conflict");
    } catch (ReplicationInProgressException e) {
      assertEquals("serverA", e.getState().getReplicatingServer());
    }

    // Moves the heartbeat 1000 ms past the one set by the lock, so a change stored in the index
    // can be seen.
    Timestamp beat = new Timestamp(locked.getReplicatingServerHeartbeat().getTime() + 1000);
    ReplicationState beaten = sink.replicationHeartbeat(ReplicationState.builder(locked).replicatingServerHeartbeat(beat).build());
    assertEquals(beat.getTime(), sink.getReplicationState("lock").getReplicatingServerHeartbeat().getTime());

    // Unlocks with the state that has the new heartbeat; unlocking clears both the in-progress
    // flag and the heartbeat.
    sink.unlockForReplication(beaten);
    ReplicationState unlocked = sink.getReplicationState("lock");
    assertFalse(unlocked.isReplicationInProgress());
    assertNull(unlocked.getReplicatingServerHeartbeat());
  }

  @Test
  public void synchronousReplicationTxnIdsAreReadBackAndExpireAfterTheirTtl() {
    // The clock runs 20 minutes behind, so txn ids 5 and 6 are stored with a time older than the
    // 15-minute cutoff used below.
    sink.setClock(minutesAgo(20));
    sink.appendSynchronousReplicationTxnIds(ImmutableMap.of("sync", ImmutableSet.of(5L, 6L)));
    sink.setClock(ClockSystemImpl.INSTANCE);
    sink.appendSynchronousReplicationTxnIds(ImmutableMap.of("sync", ImmutableSet.of(8L), "other", ImmutableSet.of(7L)));
    // Only ids greater than the given id come back, in ascending order: after 4 gives 5, 6 and 8,
    // and after 6 gives 8 alone.
    assertEquals(ImmutableList.of(5L, 6L, 8L), sink.getSynchronousReplicationTxnIds("sync", 4));
    assertEquals(ImmutableList.of(8L), sink.getSynchronousReplicationTxnIds("sync", 6));

    // Deletes sync-state documents older than 15 minutes: the 20-minute-old 5 and 6 go, while 8
    // and the "other" key's 7 stay.
    repo.deleteAllOldDocuments(TimeUnit.MINUTES.toMillis(15), SchemaGenerator.getTypeKey(SynchronousReplicationStateCdt.getDatatype()));
    // Refreshes the index so the following searches see the deletes.
    IndexManager.refreshIndex(EsTestNode.clientManager().get(), repo.getName());
    assertEquals(ImmutableList.of(8L), sink.getSynchronousReplicationTxnIds("sync", 4));
    assertEquals(ImmutableList.of(7L), sink.getSynchronousReplicationTxnIds("other", 0));
  }

  /**
   * Reads every item sorted by itemId and formats each as "id:name", for example "1:a2".
   */
  private static List<String> items() {
    CdtQuery query = CdtQuery.builder().all(SortInfo.asc("itemId")).build();
    return repo.query(CdtQueryRequest.request(ITEM, query).build()).getResults().stream()
        .map(tv -> ((Object[]) tv.getValue())[0] + ":" + ((Object[]) tv.getValue())[1])
        .collect(Collectors.toList());
  }

  /**
   * Shifts only the wall-clock times back; getTick still returns the real nanoTime.
   */
  private static Clock minutesAgo(int minutes) {
    return new Clock() {
      public Timestamp nowTs() {
        return new Timestamp(nowMillis());
      }

      public long nowMillis() {
        return System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(minutes);
      }

      public long getTick() {
        return System.nanoTime();
      }
    };
  }

  private static TypedRef<Object, Object> ref(long id) {
    return new TypedRefImpl<>(ITEM, id, null);
  }

  /** The caller's source: items in memory, a txn log, and itself as the one loader. */
  private static class ItemSource implements Source, Loader<Object, Object, Object> {
    /**
     * Insertion order is kept, so getAll yields items in the order they were put.
     */
    final Map<Long, String> items = new LinkedHashMap<>();
    /**
     * The txn at index i has id i + 1, so the max txn id equals the list size.
     */
    final List<TxnMetadata<Object, Object>> txns = new ArrayList<>();

    void txn(TxnOpType op, long... ids) {
      Set<TypedRef<Object, Object>> refs = LongStream.of(ids).mapToObj(SinkEsImplTest::ref).collect(Collectors.toSet());
      txns.add(new TxnMetadataImpl<>(txns.size() + 1, new Timestamp(System.currentTimeMillis()), ImmutableList.of(new TxnOpImpl<>(op, refs))));
    }

    private Object value(long id) {
      return new TypedValue(ITEM.getId(), new Object[] {id, items.get(id)});
    }

    public String getKey() {
      return "src";
    }

    public int getTxnsBatchSize() {
      return 100;
    }

    public List<Loader<Object, Object, Object>> getLoaders() {
      return ImmutableList.of(this);
    }

    public long getMaxTxnId() {
      return txns.size();
    }

    /** The txns after minTxnId, the last one the sink holds. */
    public List<TxnMetadata<Object, Object>> getTxns(long minTxnId, int maxCount) {
      // Because ids run one past indexes, subList(minTxnId) starts at txn minTxnId + 1; for
      // example, minTxnId 1 yields txns 2 and 3. The copy keeps the result valid after later txn()
      // calls, since an ArrayList subList view fails once its list is changed structurally.
      return ImmutableList.copyOf(Iterables.limit(txns.subList((int) minTxnId, txns.size()), maxCount));
    }

    /**
     * No append support, so appendTxns only throws.
     */
    public boolean supportsAppend() {
      return false;
    }

    public void appendTxns(List<TxnMetadata<Object, Object>> segment) {
      throw new UnsupportedOperationException();
    }

    public int getMaxStoredTxns() {
      return 100;
    }

    public boolean supports(Object type) {
      return ITEM.equals(type);
    }

    public Set<Object> getAllSupportedTypes() {
      return ImmutableSet.of(ITEM);
    }

    public Object getType() {
      return ITEM;
    }

    public int getLoadingBatchSize() {
      return 10;
    }

    public Iterator<Object> getAll() {
      return items.keySet().stream().map(this::value).iterator();
    }

    public Iterator<Object> get(Set<TypedRef<Object, Object>> ids) {
      // Ids that are no longer in the map are dropped, so a deleted item yields no value.
      return ids.stream().map(r -> (Long) r.getId()).filter(items::containsKey).map(this::value).iterator();
    }

    public TypedRef<Object, Object> getTypedRef(Object value) {
      return ref((Long) ((Object[]) ((TypedValue) value).getValue())[0]);
    }
  }

  /** The caller's sink: its one persister writes items through the repo. */
  private static class ItemSink extends SinkEsImpl implements Persister<Object, Object, Object> {
    /**
     * Starts as a list of just this sink; registerPersisters can replace it.
     */
    private List<Persister<Object, Object, Object>> persisters = ImmutableList.<Persister<Object, Object, Object>>of(this);

    ItemSink() {
      // Uses the repo's name and supports ITEM alone.
      super(repo.getName(), EsTestNode.clientManager(), repo, ImmutableSet.of(ITEM));
    }

    public List<Persister<Object, Object, Object>> getPersisters() {
      return persisters;
    }

    public void registerPersisters(List<Persister<Object, Object, Object>> persisters) {
      this.persisters = persisters;
    }

    public boolean supports(Object type) {
      return ITEM.equals(type);
    }

    public void deleteDataOfType(Set<Object> types, ReplicationAction replication) {
      // Only the Datatype entries of the given types are passed to the repo.
      repo.deleteData(ImmutableSet.copyOf(Iterables.filter(types, Datatype.class)));
    }

    public void delete(List<TxnIdAndTypedRef<Object, Object>> ids, ReplicationAction replication) {
      CdtPersistRequest.Builder b = CdtPersistRequest.builder();
      // Each ref's id is wrapped as an INTEGER TypedValue to identify the item to delete.
      ids.forEach(i -> b.delete(ITEM, new TypedValue(TalsatraTypeLong.INTEGER, i.getTypedRef().getId())));
      repo.persist(b.build());
    }

    public UpsertResponse<Object, Object> upsert(List<TxnIdAndValue<Object>> values, ReplicationAction replication) {
      CdtPersistRequest.Builder b = CdtPersistRequest.builder();
      values.forEach(v -> b.upsert((TypedValue) v.getValue()));
      repo.persist(b.build());
      // Every value counts as upserted and successful, so the count equals values.size(); this is
      // where the 2s in SUCCESSFUL come from.
      return UpsertResponse.response(PersisterUpsertStats.builder().incrementNumUpserts(values.size()).build(),
          UpsertResult.successful(values.size()));
    }

    public UpsertAsyncResponse<Object, Object> upsertAsync(List<TxnIdAndValue<Object>> values, ReplicationAction replication) {
      // Only the synchronous upsert is implemented.
      throw new UnsupportedOperationException();
    }
  }
}
