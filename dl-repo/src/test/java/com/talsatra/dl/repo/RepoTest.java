/*
 * Tests the value classes behind persisting: mods built into a PersistRequest and read back,
 * PersistResult accumulation, and PersistenceMetadataImpl with its builder, its JSON map round
 * trip and its equivalence.
 */
package com.talsatra.dl.repo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class RepoTest {

  @Test
  public void modsInPersistRequestAndPersistResult() {
    List<Mod<String, String, Long>> mods = new ArrayList<>();
    mods.addAll(Mods.<String, String, Long>upserts("a", "b"));
    mods.addAll(Mods.<String, String, Long>deletes("T", 1L, 2L));
    mods.add(Mods.<String, String, Long>toModUpsertFunction().apply("c"));
    PersistRequest<String, String, Long> req =
        new PersistRequest<String, String, Long>(mods, WriteDurabilityLevel.ONE, WriteVisibilityLevel.STRICT) {};
    // Clearing the source list afterwards checks that the request kept its own copy: all five
    // mods, two upserts, two deletes and c, must still be there.
    mods.clear();

    ImmutableList<? extends Mod<String, String, Long>> got = req.getMods();
    assertEquals(5, got.size());
    assertEquals("b", ((ModUpsert<String, String, Long>) got.get(1)).getValue());
    // Index 3 is the second delete, the one built from id 2.
    ModDelete<String, String, Long> del = (ModDelete<String, String, Long>) got.get(3);
    assertEquals("T", del.getFrom());
    assertEquals(Long.valueOf(2L), del.getId());
    assertEquals("c", ((ModUpsert<String, String, Long>) got.get(4)).getValue());
    assertEquals("ModDelete{id=2, from=T}", del.toString());
    assertSame(WriteDurabilityLevel.ONE, req.getWriteDurability());
    assertSame(WriteVisibilityLevel.STRICT, req.getWriteVisibility());

    PersistResult.Builder<String> b = PersistResult.<String>builder().value("a").values("b", "a");
    PersistResult<String> result = b.build();
    // Adding after build must not reach the result already built, which keeps a, b, a in order,
    // duplicate included.
    b.value("z");
    assertEquals(ImmutableList.of("a", "b", "a"), result.getData());
    assertEquals("PersistResult{data=[a,b,a]}", result.toString());
  }

  @Test
  public void persistenceMetadataBuilderJsonAndEquivalence() {
    PersistenceMetadataImpl md = PersistenceMetadataImpl.builder()
        .idPropertyName("id").isGeneratedId(true)
        .versionPropertyName("v").isGeneratedVersion(true)
        .addTextField("name", "k1").addTextField("name", "k2").addTextField("desc", "k3")
        .ttlBeforeDeletion(2, TimeUnit.HOURS)
        .build();
    assertTrue(md.isVersioned());
    assertTrue(md.isGeneratedId() && md.isGeneratedVersion());
    // 2 hours is 2 × 3,600,000 = 7,200,000 ms, and having this TTL is expected to enable automatic
    // deletion.
    assertEquals(7_200_000L, md.getTtlMsBeforeDeletion());
    assertTrue(md.isAutomaticDeletionEnabled());
    // name was added twice, and the later key k2 is the one kept.
    assertEquals(ImmutableMap.of("name", "k2", "desc", "k3"), md.getTextProperties());

    PersistenceMetadata back = PersistenceMetadataImpl.fromJsonMap(md.toJsonMap());
    assertEquals(md.toJsonMap(), back.toJsonMap());
    assertTrue(PersistenceMetadataImpl.equivalence().equivalent(md, (PersistenceMetadataImpl) back));

    PersistenceMetadataImpl plain = PersistenceMetadataImpl.builder().idPropertyName("id").build();
    Map<String, Object> json = plain.toJsonMap();
    // An unset version property is left out of the JSON map rather than written as null.
    assertFalse(json.containsKey("versionPropertyName"));
    json = new HashMap<>(json);
    // An Integer where a long is stored must still be read, as 5 ms.
    json.put("ttlMsBeforeDeletion", 5);
    PersistenceMetadata fromInt = PersistenceMetadataImpl.fromJsonMap(json);
    assertNull(fromInt.getVersionPropertyName());
    assertFalse(fromInt.isVersioned());
    assertEquals(5L, fromInt.getTtlMsBeforeDeletion());
    assertFalse(plain.isAutomaticDeletionEnabled());

    assertTrue(PersistenceMetadataImpl.equivalence().equivalent(md, PersistenceMetadataImpl.builder(md).build()));
    // Changing isGeneratedId alone is enough to break equivalence.
    assertFalse(PersistenceMetadataImpl.equivalence().equivalent(md, PersistenceMetadataImpl.builder(md).isGeneratedId(false).build()));
  }
}
