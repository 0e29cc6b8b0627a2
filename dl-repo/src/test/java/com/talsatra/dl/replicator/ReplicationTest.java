/*
 * Unit tests for replicator helpers that need no running store: the contiguous-run rule of Source,
 * type-based lookup in Replicators, building and comparing ReplicationState, merging upsert
 * results, and the timing wrappers. Interfaces are faked with dynamic proxies whose default
 * methods still run their real code, so each test exercises the interface's own logic while
 * controlling every abstract call. Time comes from a ticker that moves one millisecond per read,
 * which makes the stopwatch totals exact.
 */
package com.talsatra.dl.replicator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.talsatra.dl.core.base.Stopwatch;
import com.talsatra.dl.core.base.StopwatchImpl;
import com.talsatra.dl.repo.ErrorMetadata;
import com.talsatra.dl.repo.TypedRef;
import com.talsatra.dl.repo.TypedRefImpl;
import com.talsatra.dl.replicator.stats.PersisterUpsertStats;
import com.google.common.base.Ticker;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class ReplicationTest {

  /** Interface stand-in: default methods run, the rest go to h. */
  @SuppressWarnings("unchecked")
  private static <X> X fake(Class<?> c, InvocationHandler h) {
    // Default methods must go through invokeDefault; sending them to h would replace the code
    // under test, such as getNextTxnToReplicate, with the handler's answer.
    return (X) Proxy.newProxyInstance(c.getClassLoader(), new Class<?>[] {c},
        (p, m, a) -> m.isDefault() ? InvocationHandler.invokeDefault(p, m, a) : h.invoke(p, m, a));
  }

  private static <X> X supporting(Class<?> c, Object type) {
    // Each fake answers supports only for an argument equal to type, and null for every other
    // abstract method.
    return fake(c, (p, m, a) -> m.getName().equals("supports") ? type.equals(a[0]) : null);
  }

  /** Each ticker read advances 1 ms, so every start/stop pair of a stopwatch adds 1 ms. */
  private static Stopwatch stopwatch() {
    return StopwatchImpl.createUnstarted(new Ticker() {
      long t;

      @Override
      public long read() {
        return t += 1_000_000;
      }
    });
  }

  @Test
  public void nextTxnToReplicateIsEndOfContiguousRun() {
    Source src = fake(Source.class, (p, m, a) -> null);
    // After 5 the ids 6, 7 and 8 follow without a gap, so 8 is expected; 10 and 11 are ignored
    // because 9 is missing.
    assertEquals(8, src.getNextTxnToReplicate(5, Arrays.asList(6L, 7L, 8L, 10L, 11L)));
    assertEquals(5, src.getNextTxnToReplicate(5, Arrays.asList(7L, 8L)));
    assertEquals(5, src.getNextTxnToReplicate(5, ImmutableList.of()));
    // The repeated 6 is expected to end the run, so 7 is never reached and the result stays 6.
    assertEquals(6, src.getNextTxnToReplicate(5, Arrays.asList(6L, 6L, 7L)));
  }

  @Test
  public void replicatorsPickLoaderAndPersistersByType() {
    Loader<Object, Object, Object> lb = supporting(Loader.class, "B");
    Loader<Object, Object, Object> la1 = supporting(Loader.class, "A");
    Loader<Object, Object, Object> la2 = supporting(Loader.class, "A");
    // Every abstract call on this source returns the three loaders, so the order lb, la1, la2 is
    // what the lookup sees.
    Source src = fake(Source.class, (p, m, a) -> ImmutableList.of(lb, la1, la2));
    // Both la1 and la2 support A; expecting la1 fixes that the first match in list order wins.
    assertSame(la1, Replicators.getLoaderForType(src, "A").get());
    assertFalse(Replicators.getLoaderForType(src, "C").isPresent());

    Persister<Object, Object, Object> pa1 = supporting(Persister.class, "A");
    Persister<Object, Object, Object> pb = supporting(Persister.class, "B");
    Persister<Object, Object, Object> pa2 = supporting(Persister.class, "A");
    Sink sink = fake(Sink.class, (p, m, a) -> ImmutableList.of(pa1, pb, pa2));
    // Persisters, unlike loaders, are all collected, in list order and without pb.
    assertEquals(ImmutableList.of(pa1, pa2), Replicators.getPersistersForType(sink, "A"));
    assertTrue(Replicators.getPersistersForType(sink, "C").isEmpty());
  }

  @Test
  public void replicationStateBuilderAndEqualDataCheck() {
    ReplicationState s = ReplicationState.builder().sourceKey("src").seqNo(3).primaryTerm(1)
        .upToDateAsOf(new Timestamp(10)).latestReplicatedTxnId(42L)
        .replicatingServer("srv").replicatingServerHeartbeat(new Timestamp(20)).build();
    // A set replicating server is what marks replication as in progress; clearing it below turns
    // the flag off.
    assertTrue(s.isReplicationInProgress());
    ReplicationState copy = ReplicationState.builder(s).build();
    assertTrue(ReplicationState.equalDataCheck().equivalent(s, copy));
    assertEquals(ReplicationState.equalDataCheck().hash(s), ReplicationState.equalDataCheck().hash(copy));
    ReplicationState unlocked = ReplicationState.builder(s).replicatingServer(null).build();
    assertFalse(unlocked.isReplicationInProgress());
    assertFalse(ReplicationState.equalDataCheck().equivalent(s, unlocked));
    try {
      // A builder with no fields set is expected to be rejected with IllegalArgumentException.
      ReplicationState.builder().build();
      fail();
    } catch (IllegalArgumentException expected) {
    }
  }

  @Test
  public void upsertResultsMerged() {
    TxnIdAndTypedRef<String, Integer> k1 = new TxnIdAndTypedRef<>(1, new TypedRefImpl<>("A", 1, "a1"));
    TxnIdAndTypedRef<String, Integer> k2 = new TxnIdAndTypedRef<>(2, new TypedRefImpl<>("A", 2, "a2"));
    ErrorMetadata err = new ErrorMetadata("409", "conflict");
    List<UpsertResponse<String, Integer>> batches = ImmutableList.of(
        UpsertResponse.response(PersisterUpsertStats.noUpserts(), UpsertResult.result(1, 2, ImmutableMap.of(k1, err))),
        UpsertResponse.response(PersisterUpsertStats.noUpserts(), UpsertResult.successful(3)),
        UpsertResponse.empty());

    UpsertResult.Builder<String, Integer> overall = UpsertResult.builder();
    for (UpsertResponse<String, Integer> ur : batches) {
      // The empty response must add nothing: the totals come only from the first two batches,
      // skipped 1 and successful 2 plus 3, which gives 5.
      overall.add(ur.result);
    }
    UpsertResult<String, Integer> total = overall.build();
    assertEquals(1, total.getNumSkipped());
    assertEquals(5, total.getNumSuccessful());
    assertEquals(ImmutableMap.of(k1, err), total.failed());

    // build leaves the builder usable, so later adds pile onto the earlier batches.
    overall.add(UpsertResult.result(0, 0, ImmutableMap.of(k2, err)));
    assertEquals(ImmutableSet.of(k1, k2), overall.build().failed().keySet());
    // k1 is already among the failures, so this duplicate key makes build throw
    // IllegalArgumentException.
    overall.add(UpsertResult.result(0, 0, ImmutableMap.of(k1, err)));
    try {
      overall.build();
      fail();
    } catch (IllegalArgumentException expected) {
    }
  }

  @Test
  public void timingAndForwardingWrappers() {
    List<String> calls = new ArrayList<>();
    UpsertResponse<String, Integer> response = UpsertResponse.empty();
    UpsertAsyncResponse<String, Integer> asyncResponse = UpsertAsyncResponse.empty();
    TypedRef<String, Integer> ref = new TypedRefImpl<>("A", 1, "a1");
    Persister<String, String, Integer> persister = fake(Persister.class, (p, m, a) -> {
      // Records each call as its name followed by its arguments, so the expected list below checks
      // both the forwarding order and the exact arguments passed through.
      calls.add(m.getName() + Arrays.asList(a));
      switch (m.getName()) {
        case "supports": return true;
        case "upsert": return response;
        case "upsertAsync": return asyncResponse;
        default: return null;
      }
    });
    Loader<String, String, Integer> loader = fake(Loader.class, (p, m, a) -> {
      calls.add(m.getName());
      switch (m.getName()) {
        case "getAll": return ImmutableList.of("x").iterator();
        case "get": return ImmutableList.of("y").iterator();
        case "getType": return "A";
        case "getLoadingBatchSize": return 7;
        case "getTypedRef": return ref;
        case "supports": return true;
        default: return null;
      }
    });

    Stopwatch psw = stopwatch();
    Persister<String, String, Integer> tp = new TimingPersister<>(persister, psw);
    List<TxnIdAndValue<String>> values = TxnIdAndValue.transform(9, ImmutableList.of("v1", "v2"));
    assertSame(response, tp.upsert(values, ReplicationAction.BULK_LOAD));
    // upsert is timed: one start and one stop read the ticker, adding 1 ms.
    assertEquals(1, psw.elapsed(TimeUnit.MILLISECONDS));
    tp.delete(ImmutableList.of(), ReplicationAction.INCREMENTAL_UPDATE);
    tp.deleteDataOfType(ImmutableSet.of("A"), ReplicationAction.BULK_LOAD);
    // delete and deleteDataOfType are timed too, 1 ms each, giving 3.
    assertEquals(3, psw.elapsed(TimeUnit.MILLISECONDS));
    assertTrue(tp.supports("A"));
    assertSame(asyncResponse, tp.upsertAsync(values, ReplicationAction.SYNCHRONOUS_UPDATE));
    // Neither supports nor upsertAsync is expected to touch the stopwatch, so it still shows 3 ms.
    assertEquals(3, psw.elapsed(TimeUnit.MILLISECONDS));
    assertEquals(ImmutableList.of(
        "upsert[[{txnId=9, v1}, {txnId=9, v2}], BULK_LOAD]", "delete[[], INCREMENTAL_UPDATE]",
        "deleteDataOfType[[A], BULK_LOAD]", "supports[A]",
        "upsertAsync[[{txnId=9, v1}, {txnId=9, v2}], SYNCHRONOUS_UPDATE]"), calls);

    calls.clear();
    Stopwatch lsw = stopwatch();
    Loader<String, String, Integer> tl = new TimingLoader<>(loader, lsw);
    Iterator<String> all = tl.getAll();
    assertEquals(1, lsw.elapsed(TimeUnit.MILLISECONDS));
    assertTrue(all.hasNext());
    assertEquals("x", all.next());
    assertFalse(all.hasNext());
    // The rise from 1 ms to 4 ms means hasNext, next and hasNext on the returned iterator are each
    // timed, one millisecond apiece.
    assertEquals(4, lsw.elapsed(TimeUnit.MILLISECONDS));
    assertEquals("y", tl.get(ImmutableSet.of(ref)).next());
    // get adds 1 ms and next on its iterator another, giving 6.
    assertEquals(6, lsw.elapsed(TimeUnit.MILLISECONDS));
    assertEquals("A", tl.getType());
    assertEquals(7, tl.getLoadingBatchSize());
    assertSame(ref, tl.getTypedRef("x"));
    tl.getAllSupportedTypes();
    assertTrue(tl.supports("A"));
    // getType through supports pass straight through without timing, leaving 6 ms.
    assertEquals(6, lsw.elapsed(TimeUnit.MILLISECONDS));
    assertEquals(ImmutableList.of("getAll", "get", "getType", "getLoadingBatchSize", "getTypedRef",
        "getAllSupportedTypes", "supports"), calls);
  }
}
