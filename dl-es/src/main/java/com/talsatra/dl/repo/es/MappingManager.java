package com.talsatra.dl.repo.es;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.io.IOException;
import java.util.Map;
import java.util.Set;

import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.client.indices.GetIndexRequest;
import org.elasticsearch.client.indices.GetIndexResponse;
import org.elasticsearch.client.indices.PutMappingRequest;
import org.elasticsearch.cluster.metadata.MappingMetadata;
import org.elasticsearch.common.Strings;

public final class MappingManager {

  private MappingManager() {
  }

  /**
   * Puts the given mapping as the mappings on the index.
   *
   * @param client The client.
   * @param index The index.
   * @param mapping The mapping.
   */
  public static void put(RestHighLevelClient client, String index, Map<String, Object> mapping) {
    checkNotNull(client);
    checkArgument(!Strings.isNullOrEmpty(index));
    checkNotNull(mapping);

    // An empty mapping sends no request.
    if (mapping.size() == 0) { // nothing to put for an empty mapping
      return;
    }

    PutMappingRequest request = new PutMappingRequest(index);
    request.source(mapping);

    try {
      client.indices().putMapping(request, RequestOptions.DEFAULT);
    } catch (IOException e) {
      // The IOException is rethrown unchecked so callers need no throws clause.
      throw new IllegalStateException("Failed to put mappings for index [" + index + "]", e);
    }
  }

  /**
   * Gets the mapping for the index.
   *
   * @param client The client.
   * @param indexKey The key of the index.
   * @return The map representing the mappings.
   */
  @SuppressWarnings("unchecked")
  public static Map<String, Object> getMapping(RestHighLevelClient client, String indexKey) {
    GetIndexRequest getIndexRequest = new GetIndexRequest(indexKey);
    try {
      GetIndexResponse getIndexResponse = client.indices().get(getIndexRequest, RequestOptions.DEFAULT);
      // Only the first index name in the response is read. If the key matches several indices, the
      // others' mappings are ignored.
      String fullIndexName = getIndexResponse.getIndices()[0];
      MappingMetadata mmd = getIndexResponse.getMappings().get(fullIndexName);
      if (mmd == null) {
        return ImmutableMap.of();
      } else {
        return mmd.getSourceAsMap();
      }
    } catch (IOException e) {
      throw new IllegalStateException("Failed to get the mapping of index [" + indexKey + "]", e);
    }
  }

  /**
   * Returns the type keys present in the mapping.
   *
   * @param mapping The mapping.
   * @return The type keys.
   */
  @SuppressWarnings("unchecked")
  public static Set<String> extractTypes(Map<String, Object> mapping) {
    // Type keys are the keys of the "_meta" object. With no "_meta" the result is empty. Otherwise
    // the returned set comes straight from the mapping's own map.
    Map<String, Object> m = (Map<String, Object>) mapping.get("_meta");
    if (m == null) {
      return ImmutableSet.of();
    }
    return m.keySet();
  }

  /**
   * Returns the type keys present in the index mapping
   *
   * @param client The client.
   * @param indexKey The key of the index.
   * @return The type keys.
   */
  public static Set<String> getTypesInMapping(RestHighLevelClient client, String indexKey) {
    Map<String, Object> mapping = getMapping(client, indexKey);
    return extractTypes(mapping);
  }
}
