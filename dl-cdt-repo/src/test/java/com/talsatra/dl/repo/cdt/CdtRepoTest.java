/*
 * Checks the repository module: persist and query request builders with their JSON form, the
 * in-memory persistence metadata provider, the lazy initializer that registers a schema on first
 * use, and the map form of replication states. A record type DOC with fields id, name and ver is
 * registered in the shared provider in a static block, so every round trip can resolve it. The
 * repositories given to the lazy initializer are dynamic proxies that count registerSchema calls
 * and fail the first ones on request.
 */
package com.talsatra.dl.repo.cdt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.talsatra.dl.cdt.DatatypeBuilder;
import com.talsatra.dl.cdt.InMemoryExtendedDataTypeProvider;
import com.talsatra.dl.query.SortInfo;
import com.talsatra.dl.query.cdt.CdtFilter;
import com.talsatra.dl.query.cdt.CdtQuery;
import com.talsatra.dl.replicator.ReplicationState;
import com.talsatra.dl.replicator.SynchronousReplicationState;
import com.talsatra.dl.repo.Mods;
import com.talsatra.dl.repo.PersistenceMetadataImpl;
import com.talsatra.dl.repo.WriteDurabilityLevel;
import com.talsatra.dl.repo.WriteVisibilityLevel;
import com.appiancorp.suiteapi.type.Datatype;
import com.appiancorp.suiteapi.type.TypedValue;
import com.appiancorp.type.TalsatraTypeLong;
import com.appiancorp.type.json.JsonObject;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.lang.reflect.Proxy;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.junit.Test;

public class CdtRepoTest {

  /**
   * Field order id, name, ver matters: doc() fills the value array positionally in the same order.
   */
  private static final Datatype DOC = DatatypeBuilder.recordBuilder(110).qName("urn:t", "Doc").addField("id", TalsatraTypeLong.INTEGER)
      .addField("name", TalsatraTypeLong.STRING).addField("ver", TalsatraTypeLong.INTEGER).build();
  private static final InMemoryExtendedDataTypeProvider DTP = InMemoryExtendedDataTypeProvider.getInstanceWithBootstrapTypes();

  static {
    // Must run before any test serializes a DOC value, since getType throws InvalidTypeException
    // for an unknown id.
    DTP.addDatatypes(DOC);
  }

  private static TypedValue integer(long v) {
    return new TypedValue(TalsatraTypeLong.INTEGER, v);
  }

  private static TypedValue doc(long id, String name, long ver) {
    return new TypedValue(DOC.getId(), new Object[] {id, name, ver});
  }

  /**
   * Writes the map as JSON text and parses it back, so fromMap sees only what JSON text yields,
   * not the objects toMap put in.
   */
  private static Map<String, Object> viaJson(Map<String, Object> map) {
    return (Map<String, Object>) JsonObject.newJsonObject(JsonObject.toString(map));
  }

  @Test
  public void persistRequestBuilderAndJsonRoundTrip() {
    // Mods are kept in call order; the varargs forms of upsert and delete add one mod per value.
    CdtPersistRequest r = CdtPersistRequest.builder().writeDurability(WriteDurabilityLevel.ALL).writeVisibility(WriteVisibilityLevel.STRICT)
        .upsert(doc(1, "a", 1)).upsert(doc(2, "b", 1), doc(3, "c", 1)).delete(DOC, integer(4)).delete(DOC, integer(5), integer(6))
        .mod(Mods.upsert(doc(7, "d", 1))).mod(Mods.delete(DOC, integer(8))).build();
    // Drops the first six characters of the simple class name, so "CdtModUpsert" becomes "Upsert"
    // and "CdtModDelete" becomes "Delete".
    List<String> kinds = r.getMods().stream().map(m -> m.getClass().getSimpleName().substring(6)).collect(Collectors.toList());
    // Eight mods: one plus two upserts, one plus two deletes, then the two passed to mod directly.
    assertEquals(Arrays.asList("Upsert", "Upsert", "Upsert", "Delete", "Delete", "Delete", "Upsert", "Delete"), kinds);

    String json = r.toJson(DTP);
    CdtPersistRequest back = CdtPersistRequest.fromJson(json, DTP);
    assertEquals(WriteDurabilityLevel.ALL, back.getWriteDurability());
    assertEquals(WriteVisibilityLevel.STRICT, back.getWriteVisibility());
    // Index 1 is the second upsert, doc(2, "b", 1); index 4 below is the second delete, with id 5.
    assertEquals(doc(2, "b", 1), ((CdtModUpsert) back.getMods().get(1)).getValue());
    CdtModDelete delete = (CdtModDelete) back.getMods().get(4);
    assertEquals(DOC.getQualifiedName(), delete.getFrom().getQualifiedName());
    assertEquals(integer(5), delete.getId());
    // A delete mod also round trips on its own, resolving its target type through the provider.
    CdtModDelete direct = CdtModDelete.fromJsonMap(delete.toJsonMap(DTP), DTP);
    assertEquals(DOC.getQualifiedName(), direct.getFrom().getQualifiedName());
    assertEquals(integer(5), direct.getId());
    // Serializing the parsed request again gives identical text, so the JSON form is stable across
    // a round trip.
    assertEquals(json, back.toJson(DTP));

    // An empty builder comes back with DEFAULT durability and visibility and no mods.
    CdtPersistRequest defaults = CdtPersistRequest.fromJson(CdtPersistRequest.builder().build().toJson(DTP), DTP);
    assertEquals(WriteDurabilityLevel.DEFAULT, defaults.getWriteDurability());
    assertEquals(WriteVisibilityLevel.DEFAULT, defaults.getWriteVisibility());
    assertTrue(defaults.getMods().isEmpty());
  }

  @Test
  public void queryRequestJsonRoundTrip() {
    CdtQuery q = CdtQuery.builder().select("name").criteria(CdtFilter.gt("ver", integer(1))).page(0, 10).sortBy(SortInfo.asc("id")).build();
    // The time zone survives the round trip when set; when it is not set, it comes back as null
    // rather than a default zone.
    CdtQueryRequest back = CdtQueryRequest.fromJson(CdtQueryRequest.request(DOC, q).timeZone(TimeZone.getTimeZone("Europe/Paris")).build().toJson(DTP), DTP);
    assertEquals(q, back.getQuery());
    assertEquals(DOC.getQualifiedName(), back.getFrom().getQualifiedName());
    assertEquals(TimeZone.getTimeZone("Europe/Paris"), back.getTimeZone());
    assertNull(CdtQueryRequest.fromJson(CdtQueryRequest.request(DOC, q).build().toJson(DTP), DTP).getTimeZone());
  }

  @Test
  public void metadataProviderReadsAndWritesIdAndVersion() {
    InMemoryCdtPersistenceMetadataProvider mdp = InMemoryCdtPersistenceMetadataProvider.getEmptyInstance();
    mdp.add(DOC, PersistenceMetadataImpl.builder().idPropertyName("id").versionPropertyName("ver").build());
    // contains matches by qualified name: a type with a different id but DOC's qualified name
    // counts as known.
    assertTrue(mdp.contains(DatatypeBuilder.recordBuilder(999).qName(DOC.getQualifiedName()).build()));

    TypedValue d = doc(7, "a", 3);
    // Id and version are read from the fields named by idPropertyName and versionPropertyName.
    assertEquals(integer(7), mdp.getIdFromCdt(DOC, d));
    assertEquals(integer(3), mdp.getVersionFromCdt(DOC, d));
    // The setters change d in place, so afterwards d equals doc(8, "a", 4).
    mdp.setIdInCdt(DOC, d, 8L);
    mdp.setVersionInCdt(DOC, d, 4L);
    assertEquals(doc(8, "a", 4), d);
    assertEquals(ImmutableMap.of(integer(8), d), mdp.getIdToValueMap(Arrays.asList(d), DTP));
    // Each entry is keyed by id: d gives 8 to 4, and doc(1, "b", 2) gives 1 to 2.
    assertEquals(ImmutableMap.of(integer(8), integer(4), integer(1), integer(2)), mdp.getIdToVersionMap(Arrays.asList(d, doc(1, "b", 2)), DTP));

    // Once the type is removed, reading an id from a value of that type throws
    // IllegalStateException.
    mdp.remove(DOC);
    assertFalse(mdp.contains(DOC));
    try {
      mdp.getIdFromCdt(DOC, d);
      fail();
    } catch (IllegalStateException expected) {
    }
  }

  /**
   * registerSchema throws for the first failures calls counted by the shared counter; getName
   * answers "r" and every other method returns null.
   */
  private static CdtRepo repo(AtomicInteger registrations, int failures) {
    return (CdtRepo) Proxy.newProxyInstance(CdtRepo.class.getClassLoader(), new Class<?>[] {CdtRepo.class}, (p, m, a) -> {
      if (m.getName().equals("registerSchema") && registrations.incrementAndGet() <= failures) {
        throw new IllegalStateException("down");
      }
      return m.getName().equals("getName") ? "r" : null;
    });
  }

  /**
   * Returns the exception thrown by get, and fails the test if get returns normally.
   */
  private static IllegalStateException failure(CdtRepoLazyInitializer init) {
    try {
      init.get();
    } catch (IllegalStateException e) {
      return e;
    }
    throw new AssertionError("no failure");
  }

  @Test
  public void lazyInitializerRegistersSchemaOnce() {
    AtomicInteger registrations = new AtomicInteger();
    CdtRepo repo = repo(registrations, 0);
    CdtRepoLazyInitializer init = new CdtRepoLazyInitializer(repo, CdtSchema.empty());
    assertFalse(init.isInitialized());
    // The first get registers the schema and the second reuses it, so one registration is counted
    // in total.
    assertSame(repo, init.get());
    assertSame(repo, init.get());
    assertEquals(1, registrations.get());
    assertTrue(init.isInitialized());
  }

  @Test
  public void lazyInitializerRethrowsCachedExceptionUntilWaitPasses() throws InterruptedException {
    AtomicInteger registrations = new AtomicInteger();
    CdtRepo repo = repo(registrations, 1);
    // One failure is set up and IllegalStateException is in the given set; the wait passed is 200.
    CdtRepoLazyInitializer init = new CdtRepoLazyInitializer(repo, CdtSchema::empty,
        ImmutableSet.<Class<? extends Exception>>of(IllegalStateException.class), 200, "");
    IllegalStateException first = failure(init);
    // Within the wait the same exception object is rethrown and no new registration is tried.
    assertSame(first, failure(init));
    assertEquals(1, registrations.get());
    // Sleeping 300 ms outlasts the wait, so the next get retries, the second registration succeeds
    // and the repo is returned.
    Thread.sleep(300);
    assertSame(repo, init.get());
    assertEquals(2, registrations.get());
  }

  @Test
  public void replicationStatesRoundTripThroughMaps() {
    ReplicationState full = ReplicationState.builder().sourceKey("src").seqNo(4).primaryTerm(2).upToDateAsOf(new Timestamp(1600000000123L))
        .latestReplicatedTxnId(42L).replicatingServer("srv").replicatingServerHeartbeat(new Timestamp(1600000000456L)).build();
    // The second state sets only source key, seqNo and primaryTerm, so null timestamps and ids
    // must also survive the map form.
    for (ReplicationState s : Arrays.asList(full, new ReplicationState("src", 4, 2, null, null, null, null))) {
      // fromMap is passed 4 and 2, the seqNo and primaryTerm both states were built with; equality
      // is checked with equalDataCheck rather than equals.
      ReplicationState back = ReplicationStateCdt.fromMap(viaJson(ReplicationStateCdt.toMap(s)), 4, 2);
      assertTrue(back.toString(), ReplicationState.equalDataCheck().equivalent(s, back));
    }

    Map<String, Object> map = SynchronousReplicationStateCdt.toMap(new SynchronousReplicationState("src", 12L));
    // The id field is the source key followed by the transaction id: "src" and 12 give "src12".
    assertEquals("src12", map.get(SynchronousReplicationStateCdt.FLD_ID));
    SynchronousReplicationState back = SynchronousReplicationStateCdt.fromMap(viaJson(map));
    assertEquals("src", back.getSourceKey());
    assertEquals(12L, back.getReplicatedTxnId());
  }
}
