/*
 * Exercises the Elasticsearch-backed CDT repository against the embedded test node: index and
 * alias creation, mappings from registered schemas, upserts and deletes, version checks, write
 * visibility, streaming writes, bulk deletion, migration between repository versions and TTL
 * cleanup. Each test builds its repository on a uniquely named index through EsTestNode, so tests
 * share the node and client but not data. A schema must be registered before persisting. Counts
 * are read right after writes, so several tests rely on the visibility level making documents
 * searchable in time.
 */
package com.talsatra.dl.repo.es;

import static com.talsatra.dl.repo.es.CdtRepoEsImplQueryTest.PEOPLE;
import static com.talsatra.dl.repo.es.CdtRepoEsImplQueryTest.PERSON;
import static com.talsatra.dl.repo.es.CdtRepoEsImplQueryTest.ids;
import static com.talsatra.dl.repo.es.CdtRepoEsImplQueryTest.num;
import static com.talsatra.dl.repo.es.CdtRepoEsImplQueryTest.personSchema;
import static com.talsatra.dl.repo.es.CdtRepoEsImplQueryTest.query;
import static com.talsatra.dl.repo.es.CdtRepoEsImplQueryTest.str;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.talsatra.dl.cdt.DatatypeBuilder;
import com.talsatra.dl.query.cdt.CdtFilter;
import com.talsatra.dl.query.cdt.CdtQuery;
import com.talsatra.dl.repo.PersistException;
import com.talsatra.dl.repo.PersistRequest;
import com.talsatra.dl.repo.PersistResult;
import com.talsatra.dl.repo.PersistenceMetadata;
import com.talsatra.dl.repo.PersistenceMetadataImpl;
import com.talsatra.dl.repo.Schema;
import com.talsatra.dl.repo.WriteDurabilityLevel;
import com.talsatra.dl.repo.WriteVisibilityLevel;
import com.talsatra.dl.repo.cdt.CdtEntity;
import com.talsatra.dl.repo.cdt.CdtModUpsert;
import com.talsatra.dl.repo.cdt.CdtPersistRequest;
import com.talsatra.dl.repo.cdt.CdtSchema;
import com.talsatra.dl.repo.es.schema.SchemaGenerator;
import com.appiancorp.suiteapi.type.Datatype;
import com.appiancorp.suiteapi.type.TypedValue;
import com.appiancorp.type.TalsatraTypeLong;
import com.google.common.collect.ImmutableSet;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.LongStream;

import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.client.indices.GetIndexRequest;
import org.elasticsearch.client.indices.GetIndexResponse;
import org.elasticsearch.common.settings.Settings;
import org.junit.Test;

public class CdtRepoEsImplTest {
  /**
   * Record with integer id, integer v and string name; item values below are laid out in this
   * field order.
   */
  private static final Datatype ITEM = DatatypeBuilder.recordBuilder(70003L).qName("urn:es-test", "Item").name("Item")
      .addField("id", TalsatraTypeLong.INTEGER).addField("v", TalsatraTypeLong.INTEGER)
      .addField("name", TalsatraTypeLong.STRING).build();
  /**
   * Names only an id property, so items written with it get no version check and no TTL.
   */
  private static final PersistenceMetadata ITEM_MD = PersistenceMetadataImpl.builder().idPropertyName("id").build();

  private static RestHighLevelClient client() {
    return EsTestNode.clientManager().get();
  }

  private static Schema<Datatype> itemSchema(PersistenceMetadata md) {
    return CdtSchema.builder().addEntities(CdtEntity.entity(ITEM, md)).build();
  }

  /**
   * Values go by position in ITEM's order id, v, name; the name "item" + id lets a query find item
   * 1 by "item1".
   */
  private static TypedValue item(long id, long v) {
    return new TypedValue(ITEM.getId(), new Object[]{id, v, "item" + id});
  }

  private static PersistRequest<Datatype, TypedValue, TypedValue> upsert(WriteVisibilityLevel level, TypedValue... tvs) {
    return CdtPersistRequest.builder().upsert(tvs).writeVisibility(level).build();
  }

  /**
   * Reads field from the mapping's "properties" map; a missing key gives a NullPointerException
   * rather than an assertion failure.
   */
  @SuppressWarnings("unchecked")
  private static Map<String, Object> props(Map<String, Object> mapping, String field) {
    return (Map<String, Object>) ((Map<String, Object>) mapping.get("properties")).get(field);
  }

  @Test
  public void buildCreatesIndexAndWriteAlias() throws Exception {
    // Without initializeOnStart the build leaves the server untouched; asking for repository
    // metadata is what creates the index.
    CdtRepoEsImpl lazy = EsTestNode.repoBuilder("build").build();
    assertFalse(IndexManager.exists(client(), lazy.getConcreteIndex()));
    assertEquals("7.17.29", lazy.getRepoMetadata().getServerVersion());
    assertTrue(IndexManager.exists(client(), lazy.getConcreteIndex()));

    // uniqueIndex appends a counter and time, so the same prefix still gives a fresh index,
    // created here at build time.
    CdtRepoEsImpl repo = EsTestNode.repoBuilder("build").initializeOnStart().build();
    // The concrete name is the repository name, then "-8-", then the builder's version, 0 by
    // default.
    assertEquals(repo.getName() + "-8-0", repo.getConcreteIndex());
    // The repository name is an alias, which Elasticsearch resolves to the one concrete index
    // behind it.
    GetIndexResponse resp = client().indices().get(new GetIndexRequest(repo.getName()), RequestOptions.DEFAULT);
    assertEquals(asList(repo.getConcreteIndex()), asList(resp.getIndices()));
    assertTrue(resp.getAliases().get(repo.getConcreteIndex()).get(0).writeIndex());
    // Comes from the 0 replicas passed by EsTestNode.repoBuilder.
    assertEquals("0", resp.getSetting(repo.getConcreteIndex(), "index.number_of_replicas"));
  }

  @Test
  @SuppressWarnings("unchecked")
  public void registerSchema() {
    CdtRepoEsImpl repo = EsTestNode.repo("schema");
    repo.registerSchema(personSchema());
    Map<String, Object> mapping = MappingManager.getMapping(client(), repo.getConcreteIndex());
    // Expected mapping: nested address with keyword subfields, keyword tags, text bio with the
    // standard analyzer, long age, date seen.
    assertEquals("nested", props(mapping, "address").get("type"));
    assertEquals("keyword", props(props(mapping, "address"), "city").get("type"));
    assertEquals("keyword", props(mapping, "tags").get("type"));
    assertEquals("text", props(mapping, "bio").get("type"));
    assertEquals("standard", props(mapping, "bio").get("analyzer"));
    assertEquals("long", props(mapping, "age").get("type"));
    assertEquals("date", props(mapping, "seen").get("type"));
    // _meta records each registered type under its SchemaGenerator key.
    assertTrue(((Map<String, Object>) mapping.get("_meta")).containsKey(SchemaGenerator.getTypeKey(PERSON)));

    Datatype text = DatatypeBuilder.dtBuilder(70004L, TalsatraTypeLong.STRING, TalsatraTypeLong.STRING)
        .qName("urn:es-test", "Text").build();
    // Both must be refused with IllegalArgumentException: an entity built with dtBuilder rather
    // than as a record, and Item with no id property.
    for (Schema<Datatype> bad : asList(CdtSchema.builder().addEntities(CdtEntity.entity(text, ITEM_MD)).build(),
        itemSchema(PersistenceMetadataImpl.builder().build()))) {
      try {
        repo.registerSchema(bad);
        fail();
      } catch (IllegalArgumentException expected) {
      }
    }
  }

  @Test
  public void persistUpsertsAndDeletes() {
    CdtRepoEsImpl repo = EsTestNode.repo("persist");
    repo.registerSchema(personSchema());
    assertEquals(asList(PEOPLE[0], PEOPLE[1]), repo.persist(upsert(WriteVisibilityLevel.DEFAULT, PEOPLE[0], PEOPLE[1])).getData());

    PersistResult<TypedValue> r = repo.persist(CdtPersistRequest.builder()
        .upsert(PEOPLE[2]).delete(PERSON, num(1)).build());
    // The upsert comes first, then the deleted person as stored; ids go from {1, 2} to {2, 3}.
    assertEquals(asList(PEOPLE[2], PEOPLE[0]), r.getData());
    // allUnsorted gives no order, so ids are sorted before comparing.
    assertEquals(asList(2L, 3L), ids(query(repo, PERSON, CdtQuery.builder().allUnsorted().build())).stream()
        .sorted().collect(Collectors.toList()));
  }

  @Test
  public void versionedEntityRefusesStaleVersion() {
    CdtRepoEsImpl repo = EsTestNode.repo("versioned");
    // With v as version property, a write must carry a version above the stored one: 2, then 3 are
    // accepted.
    repo.registerSchema(itemSchema(PersistenceMetadataImpl.builder().idPropertyName("id").versionPropertyName("v").build()));
    repo.persist(upsert(WriteVisibilityLevel.DEFAULT, item(1, 2)));
    repo.persist(upsert(WriteVisibilityLevel.DEFAULT, item(1, 3)));
    PersistRequest<Datatype, TypedValue, TypedValue> stale = upsert(WriteVisibilityLevel.DEFAULT, item(1, 2));
    try {
      // Replaying version 2 against stored version 3 fails with PersistException.
      repo.persist(stale);
      fail();
    } catch (PersistException e) {
      assertEquals(1, e.getFailedMods().size());
      assertEquals(stale.getMods().get(0), e.getFailedMods().get(0).getMod());
      // Each failed mod pairs the original mod with the server status, 409 being the HTTP conflict
      // code.
      assertEquals("409", e.getFailedMods().get(0).getErrorCode());
    }
  }

  @Test
  public void writeVisibilityLevels() throws Exception {
    CdtRepoEsImpl repo = EsTestNode.repo("visibility");
    repo.registerSchema(itemSchema(ITEM_MD));
    // With background refresh off, documents become searchable only when a write asks for a
    // refresh.
    IndexManager.disableBackgroundRefresh(client(), repo.getConcreteIndex());
    repo.persist(upsert(WriteVisibilityLevel.EVENTUAL_SEQUENTIAL, item(1, 0)));
    // EVENTUAL_SEQUENTIAL does not refresh, so item 1 stays invisible.
    assertEquals(0, repo.count());
    repo.persist(upsert(WriteVisibilityLevel.DEFAULT, item(2, 0)));
    // A synchronous DEFAULT write refreshes, exposing item 1 too: 0 to 2.
    assertEquals(2, repo.count());
    assertEquals(asList(item(3, 0)), repo.persistAsync(upsert(WriteVisibilityLevel.DEFAULT, item(3, 0))).get().getData());
    // Async DEFAULT returns its data but does not refresh; STRICT async then brings the count to
    // 4.
    assertEquals(2, repo.count());
    repo.persistAsync(upsert(WriteVisibilityLevel.STRICT, item(4, 0))).get();
    assertEquals(4, repo.count());
    try {
      // STRICT visibility with NONE durability is refused with UnsupportedOperationException.
      repo.persist(CdtPersistRequest.builder().upsert(item(5, 0))
          .writeVisibility(WriteVisibilityLevel.STRICT).writeDurability(WriteDurabilityLevel.NONE).build());
      fail();
    } catch (UnsupportedOperationException expected) {
    }
  }

  @Test
  public void streamingPersistInBatches() {
    CdtRepoEsImpl repo = EsTestNode.repo("streaming");
    repo.registerSchema(itemSchema(ITEM_MD));
    repo.streamingPersist(LongStream.rangeClosed(1, 1005).mapToObj(i -> new CdtModUpsert(item(i, 0)))
        .collect(Collectors.toList()));
    // All 1005 upserts are written and searchable once the call returns.
    assertEquals(1005, repo.count());
  }

  @Test
  public void deleteData() {
    CdtRepoEsImpl repo = EsTestNode.repo("delete");
    repo.registerSchema(personSchema());
    repo.registerSchema(itemSchema(ITEM_MD));
    repo.persist(upsert(WriteVisibilityLevel.STRICT, PEOPLE[0], PEOPLE[1], item(11, 0), item(12, 0)));
    assertEquals(4, repo.count());
    // Only people named "ann" go: 4 to 3.
    repo.deleteDataByCriteria(PERSON, CdtFilter.eq("name", str("ann")));
    assertEquals(3, repo.count());
    // Every Item document goes, the other person stays: 3 to 1; with no arguments all data goes: 1
    // to 0.
    repo.deleteData(ImmutableSet.of(ITEM));
    assertEquals(1, repo.count());
    repo.deleteData();
    assertEquals(0, repo.count());
    // Registered schemas survive deleteData, so a person can be written and queried by name again.
    repo.persist(upsert(WriteVisibilityLevel.STRICT, PEOPLE[2]));
    assertEquals(asList(3L), ids(query(repo, PERSON, CdtQuery.builder().criteria(CdtFilter.eq("name", str("cid")))
        .page(0, 10).build())));
  }

  @Test
  public void indexMigration() {
    CdtRepoEsImpl v1 = EsTestNode.repoBuilder("migrate").setVersion(1).initializeOnStart().build();
    String alias = v1.getName();
    v1.registerSchema(itemSchema(ITEM_MD));
    v1.persist(upsert(WriteVisibilityLevel.STRICT, item(1, 0), item(2, 0)));

    // an index of Elasticsearch major version 7 (by its name) behind the alias
    String current = v1.getConcreteIndex();
    // The "-7-" infix with the same version 1 mimics an index left by an older server.
    String old = alias + "-7-1";
    IndexManager.create(client(), old, Optional.empty(), Settings.builder()
        .put("index.number_of_shards", 1).put("index.number_of_replicas", 0).build());
    // The mapping is copied first so copied documents keep their field types; then data is copied
    // and the alias moved from current to old.
    MappingManager.put(client(), old, MappingManager.getMapping(client(), current));
    IndexManager.reindex(client(), current, old, false);
    IndexManager.updateAlias(client(), alias, current, old);

    // Rebuilding with the same alias and version settles back on current and drops old.
    CdtRepoEsImpl reindexed = CdtRepoEsImpl.builder(alias, EsTestNode.clientManager(), 0).setVersion(1)
        .initializeOnStart().build();
    assertEquals(current, reindexed.getConcreteIndex());
    assertFalse(IndexManager.exists(client(), old));
    reindexed.registerSchema(itemSchema(ITEM_MD));
    assertEquals(2, reindexed.count());
    // After the switch only item 1 matches "item1".
    assertEquals(asList(item(1, 0)), query(reindexed, ITEM, CdtQuery.builder()
        .criteria(CdtFilter.eq("name", str("item1"))).page(0, 10).build()).getResults());

    // Version 2 creates alias-8-2, deletes the version-1 index and starts empty, so data is not
    // carried across versions.
    CdtRepoEsImpl v2 = CdtRepoEsImpl.builder(alias, EsTestNode.clientManager(), 0).setVersion(2)
        .initializeOnStart().build();
    assertEquals(alias + "-8-2", v2.getConcreteIndex());
    assertFalse(IndexManager.exists(client(), current));
    assertEquals(0, v2.count());

    try {
      // Same alias and version with 2 shards is refused with IllegalStateException.
      CdtRepoEsImpl.builder(alias, EsTestNode.clientManager(), 0).setVersion(2).setNumberOfShards(2)
          .initializeOnStart().build();
      fail();
    } catch (IllegalStateException expected) {
    }
  }

  @Test
  public void ttlCleanupDeletesOldDocuments() throws Exception {
    // Refresh after TTL deletion lets the final query see the purge without another write.
    CdtRepoEsImpl repo = EsTestNode.repoBuilder("ttl").setRefreshIndexAfterTtlDeletion(true).initializeOnStart().build();
    repo.registerSchema(itemSchema(PersistenceMetadataImpl.builder().idPropertyName("id")
        .ttlBeforeDeletion(1, TimeUnit.HOURS).build()));
    repo.persist(upsert(WriteVisibilityLevel.STRICT, item(1, 0)));
    // Sleeps on both sides keep each write in a different millisecond from the marker.
    Thread.sleep(50);
    long between = System.currentTimeMillis();
    Thread.sleep(50);
    repo.persist(upsert(WriteVisibilityLevel.STRICT, item(2, 0)));
    // The age limit is the time since the marker, about 50 ms plus the second write, so item 1,
    // written at least 50 ms before the marker, is older and deleted while item 2 is kept.
    repo.deleteAllOldDocuments(System.currentTimeMillis() - between, SchemaGenerator.getTypeKey(ITEM));
    assertEquals(asList(2L), ids(query(repo, ITEM, CdtQuery.builder().page(0, 10).build())));
  }
}
