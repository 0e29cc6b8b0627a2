package com.talsatra.dl.repo.es;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.http.client.config.RequestConfig;
import org.apache.log4j.Logger;
import org.elasticsearch.ElasticsearchStatusException;
import org.elasticsearch.action.admin.cluster.health.ClusterHealthRequest;
import org.elasticsearch.action.admin.cluster.health.ClusterHealthResponse;
import org.elasticsearch.action.admin.indices.alias.Alias;
import org.elasticsearch.action.admin.indices.alias.IndicesAliasesRequest;
import org.elasticsearch.action.admin.indices.delete.DeleteIndexRequest;
import org.elasticsearch.action.admin.indices.refresh.RefreshRequest;
import org.elasticsearch.action.admin.indices.refresh.RefreshResponse;
import org.elasticsearch.action.admin.indices.settings.put.UpdateSettingsRequest;
import org.elasticsearch.action.support.ActiveShardCount;
import org.elasticsearch.action.support.master.AcknowledgedResponse;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.client.indices.AnalyzeRequest;
import org.elasticsearch.client.indices.AnalyzeResponse;
import org.elasticsearch.client.indices.CreateIndexRequest;
import org.elasticsearch.client.indices.CreateIndexResponse;
import org.elasticsearch.client.indices.GetIndexRequest;
import org.elasticsearch.client.indices.GetIndexResponse;
import org.elasticsearch.cluster.health.ClusterHealthStatus;
import org.elasticsearch.cluster.metadata.MappingMetadata;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.index.VersionType;
import org.elasticsearch.index.reindex.BulkByScrollResponse;
import org.elasticsearch.index.reindex.ReindexRequest;
import org.elasticsearch.rest.RestStatus;

/**
 * Provides utility methods to perform common index related tasks.
 *
 */
public final class IndexManager {
  private static final Logger LOG = Logger.getLogger(IndexManager.class);
  private static final int MAX_REINDEX_RETRIES = 5;

  // To prevent instantiation
  private IndexManager() {

  }

  /**
   * Forces a refresh on the given {@code index}.
   *
   * @param indexKey The name of the index to refresh
   */
  public static void refreshIndex(final RestHighLevelClient client, final String indexKey) {
    try {
      // A refresh can return normally while some shards failed, so any failed shard is treated as
      // a failure of the whole call.
      final RefreshResponse r = client.indices().refresh(new RefreshRequest(indexKey), RequestOptions.DEFAULT);
      if (r.getFailedShards() > 0) {
        throw new IllegalStateException(
            "Refresh request failed for " + r.getFailedShards() + " shard(s). response=" + r);
      }
    } catch (final IOException e) {
      throw new IllegalStateException("Refresh request failed for index [" + indexKey + "]", e);
    }
  }

  /**
   * Disables the background refresh on the given {@code index}.
   *
   * @param indexKey The name of the index to disable refresh on
   */
  public static void disableBackgroundRefresh(final RestHighLevelClient client, final String indexKey) {
    setBackgroundRefreshInterval(client, indexKey, -1);
  }

  /**
   * Sets the background refresh interval on the given {@code index}.
   *
   * @param indexKey            The name of the index to change the interval on
   * @param refreshIntervalSec  The interval in seconds, -1 to disable the background refresh
   */
  public static void setBackgroundRefreshInterval(final RestHighLevelClient client,
                                                  final String indexKey,
                                                  final long refreshIntervalSec) {
    // Only positive intervals get the seconds unit, so 30 becomes "30s"; -1 (disabled) and 0 go
    // through as bare numbers.
    String refreshIntervalStr = refreshIntervalSec + "";
    if (refreshIntervalSec > 0) {
      refreshIntervalStr = refreshIntervalStr + "s";
    }
    final Settings settings = Settings.builder().put(EsSettings.INDEX_REFRESH_INTERVAL, refreshIntervalStr).build();
    updateSettings(client, indexKey, settings);
  }

  public static void updateSettings(final RestHighLevelClient client, final String index, final Settings settings) {
    try {
      final UpdateSettingsRequest request = new UpdateSettingsRequest(index).settings(settings);
      final AcknowledgedResponse resp = client.indices().putSettings(request, RequestOptions.DEFAULT);
      if (!resp.isAcknowledged()) {
        throw new IllegalStateException("Request to update settings for index [" + index
            + "] was not acknowledged by all nodes. settings=" + settings
            + " response=" + resp);
      }
    } catch (final IOException e) {
      throw new IllegalStateException(
          "Request to update settings for index [" + index + "] failed due to an IOException: ",
          e);
    }
  }

  public static boolean exists(final RestHighLevelClient client, final String index) {
    try {
      return client.indices().exists(new GetIndexRequest(index), RequestOptions.DEFAULT);
    } catch (final IOException e) {
      LOG.warn("Unable to determine if index exists for index [" + index + "]", e);
      throw new IllegalStateException("Unable to determine if index exists for index [" + index + "]", e);
    }
  }

  @VisibleForTesting
  public static void createTestIndex(final RestHighLevelClient client,
                                     final String indexKey,
                                     final int numberOfShards,
                                     final int numberOfReplicas) {
    Preconditions.checkArgument(numberOfShards > 0,
        "You must supply a positive number of shards. %s was given.",
        numberOfShards);
    Preconditions.checkArgument(numberOfReplicas >= 0,
        "You must supply a non-negative number of replicas. %s was given.",
        numberOfReplicas);
    final Settings settings = Settings.builder()
        .put(EsSettings.INDEX_NUMBER_OF_SHARDS, numberOfShards)
        .put(EsSettings.INDEX_NUMBER_OF_REPLICAS, numberOfReplicas)
        .build();
    // Test indices always get the alias "test", made the write index by create.
    create(client, indexKey, Optional.of("test"), settings);
  }

  public static void create(final RestHighLevelClient client,
                            final String index,
                            final Optional<String> alias,
                            final Settings settings) {
    Preconditions.checkNotNull(client);
    Preconditions.checkNotNull(index);
    Preconditions.checkNotNull(alias);
    Preconditions.checkNotNull(settings);
    LOG.info("Creating index [" + index + "] with alias [" + alias + "]");

    // The call returns once one copy of each shard is active, not after replicas are allocated;
    // use waitForGreen for that.
    final CreateIndexRequest createIndexRequest = new CreateIndexRequest(index)
        .settings(settings)
        .waitForActiveShards(ActiveShardCount.ONE);
    // The alias is marked as write index so that writes sent through the alias land in this index.
    alias.ifPresent(s -> createIndexRequest.alias(new Alias(s).writeIndex(true)));

    try {
      final CreateIndexResponse resp = client.indices().create(createIndexRequest, RequestOptions.DEFAULT);
      if (!resp.isAcknowledged()) {
        throw new IllegalStateException(
            "Create index [" + index + "] request was not acknowledged by all nodes. response=" + resp);
      }
    } catch (final IOException e) {
      throw new IllegalStateException("Failed to create index [" + index + "]", e);
    }
    LOG.info("Successfully created index [" + index + "]");
  }

  public static void createIfNotExists(final RestHighLevelClient client,
                                       final String index,
                                       final String alias,
                                       final Settings settings) {
    try {
      // Optional.of requires a non-null alias. Only the refusal for an existing index is
      // swallowed; IOException failures still surface as IllegalStateException.
      create(client, index, Optional.of(alias), settings);
    } catch (final ElasticsearchStatusException e) {
      // Throws an exception if the index exists already
      if (!e.getMessage().contains("resource_already_exists_exception")) {
        throw e;
      }
    }
  }

  public static void delete(final RestHighLevelClient client, final String index) {
    LOG.info("Deleting index [" + index + "]");
    try {
      final AcknowledgedResponse resp = client.indices().delete(new DeleteIndexRequest(index),
          RequestOptions.DEFAULT);
      if (!resp.isAcknowledged()) {
        throw new IllegalStateException("Delete index request was not acknowledged by all nodes: " + resp);

      }
    } catch (final IOException e) {
      throw new IllegalStateException("Unable to delete index [" + index + "]", e);
    }
  }

  public static void deleteIfExists(final RestHighLevelClient client, final String index) {
    try {
      delete(client, index);
    } catch (final ElasticsearchStatusException e) {
      // Throws an exception if the index does not exist
      if (e.status() != RestStatus.NOT_FOUND) {
        throw e;
      }
    }
  }

  public static void deleteAll(final RestHighLevelClient client) {
    // "_all" targets every index in the cluster, not only those made by this class.
    delete(client, "_all");
  }

  public static MappingMetadata getMappingMetadata(final RestHighLevelClient client, final String indexKey) {
    try {
      final GetIndexResponse getIndexResponse = client.indices().get(new GetIndexRequest(indexKey),
          RequestOptions.DEFAULT);
      // Only the first index of the response is read. An alias or pattern that matches several
      // indices yields one mapping, and a response with no indices throws
      // ArrayIndexOutOfBoundsException.
      return getIndexResponse.getMappings().get(getIndexResponse.getIndices()[0]);
    } catch (final IOException e) {
      throw new IllegalStateException("Failed to get index [" + indexKey + "]", e);
    }
  }

  public static int getNumberOfShards(final RestHighLevelClient client, final String indexKey) {
    try {
      final GetIndexResponse getIndexResponse = client.indices().get(new GetIndexRequest(indexKey),
          RequestOptions.DEFAULT);
      // The first matching index decides the result when the key resolves to several indices.
      final Optional<String> indexOptional = Arrays.stream(getIndexResponse.getIndices()).findFirst();
      if(!indexOptional.isPresent()){
        // There are no indices. Return a special value
        return -1;
      }
      final String value = getIndexResponse.getSetting(indexOptional.get(), "index.number_of_shards");
      // Integer.parseInt throws NumberFormatException if the setting is absent and getSetting
      // gives null.
      return Integer.parseInt(value);
    } catch (final IOException e) {
      throw new RuntimeException("Failed to get index [" + indexKey + "]", e);
    }
  }

  public static int getNumberOfReplicas(final RestHighLevelClient client, final String indexKey) {
    try {
      final GetIndexResponse getIndexResponse = client.indices().get(new GetIndexRequest(indexKey),
          RequestOptions.DEFAULT);
      // Same rule as getNumberOfShards: -1 when nothing matched, first index otherwise.
      final Optional<String> indexOptional = Arrays.stream(getIndexResponse.getIndices()).findFirst();
      if(!indexOptional.isPresent()){
        // There are no indices. Return a special value
        return -1;
      }
      final String value = getIndexResponse.getSetting(indexOptional.get(),
          "index.number_of_replicas");
      return Integer.parseInt(value);
    } catch (final IOException e) {
      throw new RuntimeException("Failed to get index [" + indexKey + "]", e);
    }
  }

  /**
   * Executes an analyze request against the given index and analyzer
   *
   * @param client    The ES Client to use
   * @param index     The index which contains the desired analyzer.
   * @param text      Text to analyze
   * @param analyzer  Name of analyzer to use
   * @return tokens that make up the analyzed text
   */
  public static List<String> analyze(final RestHighLevelClient client,
                                     final String index,
                                     final String text,
                                     final String analyzer) {
    final AnalyzeRequest analyzeRequest = AnalyzeRequest.withIndexAnalyzer(index, analyzer, text);
    try {
      final AnalyzeResponse resp = client.indices().analyze(analyzeRequest, RequestOptions.DEFAULT);
      final List<AnalyzeResponse.AnalyzeToken> tokens = resp.getTokens();
      // A missing token list gives an empty result; null tokens are dropped below, so the list may
      // be shorter than the response.
      if (tokens == null) {
        return ImmutableList.of();
      }
      return tokens.stream()
          .filter(Objects::nonNull)
          .map(AnalyzeResponse.AnalyzeToken::getTerm)
          .collect(Collectors.toList());
    } catch (final IOException e) {
      throw new IllegalStateException("Failed to execute analyze request for index [" + index + "]", e);
    }
  }

  /**
   * Execute a reindex request overwriting any documents that already exist in the new index
   *
   * @param client    the client
   * @param oldIndex  the old index to copy documents from
   * @param newIndex  the new index to push documents to
   * @param useExternalVersionType should version type be external
   *
   * @return the number of documents that were reindexed.
   */
  public static long reindex(final RestHighLevelClient client,
                             final String oldIndex,
                             final String newIndex,
                             final Boolean useExternalVersionType) {
    LOG.info(String.format("Reindexing documents from index[%s] to index[%s]", oldIndex, newIndex));

    final ReindexRequest reindexRequest = new ReindexRequest()
        .setSourceIndices(oldIndex)
        .setDestIndex(newIndex)
        .setRefresh(true)
        .setMaxRetries(MAX_REINDEX_RETRIES);
    // A null flag is treated as false, giving the default internal versioning.
    if (useExternalVersionType != null && useExternalVersionType) {
      LOG.info("Reindexing " + newIndex + " with external version type");
      // With external versioning the source versions are copied, so a document already in the
      // destination is only replaced when the source version is higher.
      reindexRequest.setDestVersionType(VersionType.EXTERNAL);
    }
    // A socket timeout of 0 disables the client-side timeout, so a long synchronous reindex is not
    // cut off while the server is still working.
    final RequestConfig requestConfig = RequestConfig.custom().setSocketTimeout(0).build();
    final RequestOptions requestOptions = RequestOptions.DEFAULT.toBuilder().setRequestConfig(requestConfig).build();
    try {
      final BulkByScrollResponse resp = client.reindex(reindexRequest, requestOptions);
      // Bulk or search failures, or a timeout, mean some documents were not copied.
      if (!resp.getBulkFailures().isEmpty() || !resp.getSearchFailures().isEmpty() || resp.isTimedOut()) {
        throw new IllegalStateException(String.format("Failed to reindex documents to index[%s], Failures: %s %s, timed out: %s",
            newIndex, resp.getBulkFailures(), resp.getSearchFailures(), resp.isTimedOut()));
      }
      LOG.info(String.format(
          "Successfully reindexed documents. [total={%d},created={%d},updated={%d},deleted={%d},took={%s}]",
          resp.getTotal(),
          resp.getCreated(),
          resp.getUpdated(),
          resp.getDeleted(),
          resp.getTook()));
      // The total counts every source document processed, whether created, updated or deleted.
      return resp.getTotal();
    } catch (final IOException e) {
      throw new RuntimeException("Failed to reindex [" + oldIndex + "] into [" + newIndex + "]", e);
    }
  }


  /**
   * Performs a request to cluster health on the given index and waits until it turns green.
   *
   * @param client     the client to perform the request
   * @param newIndex   the index which must become green
   * @param clusterHealthRequestTimeoutSeconds overrides request timeout if value is not null
   */
  public static void waitForGreen(final RestHighLevelClient client,
                                  final String newIndex,
                                  final Integer clusterHealthRequestTimeoutSeconds) {
    LOG.info(String.format("Waiting for status of index[%s] to be %s", newIndex, ClusterHealthStatus.GREEN));
    final ClusterHealthRequest clusterHealthRequest = new ClusterHealthRequest(newIndex)
        .waitForStatus(ClusterHealthStatus.GREEN);
    RequestOptions requestOptions  = RequestOptions.DEFAULT;
    if (null != clusterHealthRequestTimeoutSeconds) {
      // The socket timeout is the server timeout plus BUFFER_SECONDS, so the server answers before
      // the client gives up. Example: 30 gives a request timeout of "30s" and a socket timeout of
      // 35000 ms.
      final int BUFFER_SECONDS = 5;
      RequestConfig requestConfig = RequestConfig.custom().setSocketTimeout(
          (clusterHealthRequestTimeoutSeconds + BUFFER_SECONDS) * 1000)
          .build();
      // With a null timeout the default options and the server's default health timeout apply.
      requestOptions = RequestOptions.DEFAULT.toBuilder().setRequestConfig(requestConfig).build();
      // this timeout should always be a bit shorter than the socket timeout set above
      clusterHealthRequest.timeout(clusterHealthRequestTimeoutSeconds + "s");
      LOG.info("clusterHealthRequestTimeoutSeconds was set to: " + clusterHealthRequestTimeoutSeconds);
    }
    final ClusterHealthResponse resp;
    try {
      resp = client.cluster().health(clusterHealthRequest, requestOptions);
    } catch (final IOException e) {
      throw new RuntimeException("Failed to get cluster health for index [" + newIndex + "]", e);
    }
    // On timeout the health call still returns, carrying the current status, so the outcome is
    // decided here and not by an exception.
    switch (resp.getStatus()) {
      case GREEN:
        LOG.info(String.format("Index[%s] status is now %s", newIndex, ClusterHealthStatus.GREEN));
        break;
      case YELLOW:
        // Proceed anyway if more than half of the shards are active.
        if (resp.getActiveShardsPercent() > 50.0) {
          LOG.info(String.format("Index[%s] status is now %s. Continuing the migration since more than half of the "
              + "shards are active (%d).", newIndex, ClusterHealthStatus.YELLOW, resp.getActiveShards()));
          break;
        }
        throw new RuntimeException(
            String.format("Index[%s] remained %s. Number of active shards is %d", newIndex, ClusterHealthStatus.YELLOW,
                resp.getActiveShards()));
      case RED:
        throw new RuntimeException(String.format("Index[%s] remained %s", newIndex, ClusterHealthStatus.RED));
      // Any other status returns without error.
      default:
    }
  }

  /**
   * Update the given alias to point to the newIndex and deleting the oldIndex all in one atomic request
   *
   * @param client    the client to execute the request
   * @param alias     the alias to perform an operation on
   * @param oldIndex  the index to delete
   * @param newIndex  the new index to add
   */
  public static void updateAlias(final RestHighLevelClient client,
                                 final String alias,
                                 final String oldIndex,
                                 final String newIndex) {
    LOG.info(String.format("Updating alias[%s] to index[%s]. Deleting index[%s]", alias, newIndex, oldIndex));
    final IndicesAliasesRequest indicesAliasesRequest = new IndicesAliasesRequest();
    // The new index becomes the write index for the alias.
    final IndicesAliasesRequest.AliasActions addAliasAction =
        new IndicesAliasesRequest.AliasActions(IndicesAliasesRequest.AliasActions.Type.ADD)
            .index(newIndex)
            .alias(alias)
            .writeIndex(true);

    // REMOVE_INDEX deletes oldIndex outright, not only its alias entry.
    final IndicesAliasesRequest.AliasActions removeIndexAction =
        new IndicesAliasesRequest.AliasActions(IndicesAliasesRequest.AliasActions.Type.REMOVE_INDEX)
            .index(oldIndex);

    // Both actions go in one request and are applied atomically: if either fails, the alias is not
    // moved and oldIndex is kept.
    indicesAliasesRequest.addAliasAction(addAliasAction);
    indicesAliasesRequest.addAliasAction(removeIndexAction);
    final AcknowledgedResponse resp;
    try {
      resp = client.indices().updateAliases(indicesAliasesRequest, RequestOptions.DEFAULT);
    } catch (final IOException e) {
      throw new IllegalStateException("Failed to update aliases for index [" + newIndex + "]", e);
    }
    // The acknowledgement is checked outside the try block, so this exception is not wrapped as an
    // I/O failure.
    if (!resp.isAcknowledged()) {
      throw new IllegalStateException(
          String.format("Update alias[%s] request was not acknowledged by all nodes. response=%s", alias, resp));
    }
    LOG.info(String.format("Successfully updated alias[%s]", alias));
  }
}
