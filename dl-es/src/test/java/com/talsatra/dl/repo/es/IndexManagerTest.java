/*
 * Checks IndexManager and MappingManager directly against the embedded node: analysis settings,
 * index creation and deletion with their if-exists variants, running an index analyzer, changing
 * the refresh interval, and reading back the mapping a registered schema produces. Each test works
 * on its own uniquely named index through the JVM-wide shared client.
 */
package com.talsatra.dl.repo.es;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.talsatra.dl.cdt.DatatypeBuilder;
import com.talsatra.dl.repo.PersistenceMetadataImpl;
import com.talsatra.dl.repo.cdt.CdtEntity;
import com.talsatra.dl.repo.cdt.CdtSchema;
import com.talsatra.dl.repo.es.analyzer.Analyzers;
import com.talsatra.dl.repo.es.schema.SchemaGenerator;
import com.appiancorp.suiteapi.type.Datatype;
import com.appiancorp.type.TalsatraTypeLong;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.io.IOException;
import java.util.Map;
import java.util.Optional;

import org.elasticsearch.ElasticsearchStatusException;
import org.elasticsearch.action.admin.indices.settings.get.GetSettingsRequest;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.xcontent.XContentType;
import org.junit.Test;

public class IndexManagerTest {
  private final RestHighLevelClient client = EsTestNode.clientManager().get();

  /**
   * Loads analysis JSON into index settings and forces 0 replicas so a one-node cluster can
   * allocate every shard copy; "{}" yields the replica setting alone.
   */
  private static Settings settings(String analysisJson) {
    return Settings.builder().loadFromSource(analysisJson, XContentType.JSON).put(EsSettings.INDEX_NUMBER_OF_REPLICAS, 0).build();
  }

  @Test
  public void patternAnalyzerSettingsJson() {
    String json = Analyzers.analysisSettingsJsonString(Analyzers.patternAnalyzerToSplitOnNonWordChars(), null);
    // The Java literal "\\\\W" becomes the JSON string "\\W", the regex \W, so this analyzer would
    // split on non-word characters with Unicode classes and lowercase tokens.
    assertEquals("{\"analysis\":{\"analyzer\":{\"split_on_non_word_chars\":"
        + "{\"type\":\"pattern\",\"pattern\":\"\\\\W\",\"flags\":\"UNICODE_CHAR_CLASS\",\"lowercase\":true}}}}", json);
    // The node has no analysis-common module, which serves the pattern analyzer type.
    try {
      // Building the settings succeeds locally; only the server refuses them, as an
      // ElasticsearchStatusException.
      IndexManager.create(client, EsTestNode.uniqueIndex("pattern"), Optional.empty(), settings(json));
      fail("pattern analyzer available");
    } catch (ElasticsearchStatusException e) {
      assertTrue(e.getMessage(), e.getMessage().contains("Unknown analyzer type [pattern]"));
    }
  }

  @Test
  public void ifExistsAndIfNotExistsPassOnOtherRefusals() {
    String index = EsTestNode.uniqueIndex("ifexists");
    IndexManager.createIfNotExists(client, index, index + "-alias", settings("{}"));
    // A second call with the same index and alias is a no-op, not an error.
    IndexManager.createIfNotExists(client, index, index + "-alias", settings("{}"));
    try {
      // A refusal for another reason, here zero shards, is rethrown and names the offending
      // setting.
      IndexManager.createIfNotExists(client, EsTestNode.uniqueIndex("ifexists"), "other-alias",
          Settings.builder().put(EsSettings.INDEX_NUMBER_OF_SHARDS, 0).build());
      fail("index with no shards created");
    } catch (ElasticsearchStatusException e) {
      assertTrue(e.getMessage(), e.getMessage().contains(EsSettings.INDEX_NUMBER_OF_SHARDS));
    }
    try {
      // Deleting by an alias name is refused by the server; deleteIfExists rethrows it and the
      // index stays.
      IndexManager.deleteIfExists(client, index + "-alias");
      fail("refusal to delete an alias swallowed");
    } catch (ElasticsearchStatusException e) {
      assertTrue(IndexManager.exists(client, index));
    }
    IndexManager.deleteIfExists(client, index);
    // Deleting an index that is already gone is tolerated.
    IndexManager.deleteIfExists(client, index);
    assertFalse(IndexManager.exists(client, index));
  }

  @Test
  public void analyzesWithAnIndexAnalyzerAndUpdatesSettings() throws IOException {
    String index = EsTestNode.uniqueIndex("analyze");
    // Custom analyzer no_fox: standard tokenizer, then a stop filter whose only stopword is "fox".
    String json = Analyzers.analysisSettingsJsonString(
        ImmutableMap.of("no_fox", ImmutableMap.of("type", "custom", "tokenizer", "standard", "filter", ImmutableList.of("fox_stop"))),
        ImmutableMap.of("fox_stop", ImmutableMap.of("type", "stop", "stopwords", ImmutableList.of("fox"))));
    IndexManager.create(client, index, Optional.empty(), settings(json));
    // No lowercase filter, so "Quick" keeps its capital and only "fox" is dropped.
    assertEquals(ImmutableList.of("Quick", "brown"), IndexManager.analyze(client, index, "Quick brown fox", "no_fox"));

    // The interval in seconds is stored as "30s"; disabling stores -1.
    IndexManager.setBackgroundRefreshInterval(client, index, 30);
    assertEquals("30s", refreshInterval(index));
    IndexManager.disableBackgroundRefresh(client, index);
    assertEquals("-1", refreshInterval(index));
    IndexManager.delete(client, index);
  }

  @Test
  @SuppressWarnings("unchecked")
  public void mappingOfARegisteredSchemaIsReadBack() {
    Datatype note = DatatypeBuilder.recordBuilder(7101).qName("urn:test", "Note").name("Note")
        .addField("id", TalsatraTypeLong.INTEGER).addField("text", TalsatraTypeLong.STRING).build();
    // try-with-resources closes the repository after the checks.
    try (CdtRepoEsImpl repo = EsTestNode.repo("mapping")) {
      repo.registerSchema(CdtSchema.schema(CdtEntity.entity(note, PersistenceMetadataImpl.builder().idPropertyName("id").build())));
      // Reads through the repository name, an alias, and finds only Note's type key.
      assertEquals(ImmutableSet.of(SchemaGenerator.getTypeKey(note)), MappingManager.getTypesInMapping(client, repo.getName()));
      Map<String, Object> properties = (Map<String, Object>) MappingManager.getMapping(client, repo.getName()).get("properties");
      // Besides Note's two fields the mapping holds _t and _ts added by the repository; _t is
      // mapped as keyword.
      assertEquals(ImmutableSet.of("id", "text", "_t", "_ts"), properties.keySet());
      assertEquals("keyword", ((Map<String, Object>) properties.get("_t")).get("type"));
    }
  }

  private String refreshInterval(String index) throws IOException {
    return client.indices().getSettings(new GetSettingsRequest().indices(index), RequestOptions.DEFAULT)
        .getSetting(index, EsSettings.INDEX_REFRESH_INTERVAL);
  }
}
