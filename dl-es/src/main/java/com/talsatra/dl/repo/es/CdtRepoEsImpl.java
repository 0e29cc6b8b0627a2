/*
 * Stores typed records as documents in one Elasticsearch index reached through an alias, and
 * serves writes, queries, deletions and counts against it. The client comes from a lazy supplier
 * whose first use runs migrateIndex, which creates, recreates, reindexes or adopts the concrete
 * index, then pushes the dynamic index settings. registerSchema merges each new schema into the
 * current one, puts the merged mapping, and fills the in-memory type and persistence-metadata
 * providers that the persist and query paths read; entities with automatic deletion get periodic
 * TTL cleanup tasks. A persist first validates upserts and fetches the current documents of
 * deletes by multi-get, then sends every mod in one bulk request and turns the bulk response
 * lazily into a PersistResult or a PersistException. The concrete index name is volatile and can
 * be switched by a background reindex thread, so each request reads it at call time.
 */
package com.talsatra.dl.repo.es;

import com.talsatra.dl.cdt.Datatypes;
import com.talsatra.dl.cdt.InMemoryExtendedDataTypeProvider;
import com.talsatra.dl.core.base.LazyInitializer;
import com.talsatra.dl.core.concurrent.ExecutionMode;
import com.talsatra.dl.core.concurrent.Executors2;
import com.talsatra.dl.core.concurrent.ListenableFutureWithLazyTransform;
import com.talsatra.dl.query.Criteria;
import com.talsatra.dl.query.QueryOptions;
import com.talsatra.dl.query.cdt.CdtCriteria;
import com.talsatra.dl.query.cdt.CdtQuery;
import com.talsatra.dl.repo.Entity;
import com.talsatra.dl.repo.FailedMod;
import com.talsatra.dl.repo.Mod;
import com.talsatra.dl.repo.ModDelete;
import com.talsatra.dl.repo.ModUpsert;
import com.talsatra.dl.repo.PersistException;
import com.talsatra.dl.repo.PersistRequest;
import com.talsatra.dl.repo.PersistResult;
import com.talsatra.dl.repo.PersistenceMetadata;
import com.talsatra.dl.repo.QueryException;
import com.talsatra.dl.repo.QueryRequest;
import com.talsatra.dl.repo.QueryResult;
import com.talsatra.dl.repo.RepoMetadata;
import com.talsatra.dl.repo.Schema;
import com.talsatra.dl.repo.WriteDurabilityLevel;
import com.talsatra.dl.repo.WriteVisibilityLevel;
import com.talsatra.dl.repo.cdt.CdtPersistRequest;
import com.talsatra.dl.repo.cdt.CdtQueryRequest;
import com.talsatra.dl.repo.cdt.CdtRepo;
import com.talsatra.dl.repo.cdt.CdtSchema;
import com.talsatra.dl.repo.cdt.InMemoryCdtPersistenceMetadataProvider;
import com.talsatra.dl.repo.es.client.ClientProvider;
import com.talsatra.dl.repo.es.client.ContentLengthResponseConsumer;
import com.talsatra.dl.repo.es.schema.RecordSchemaGenerator;
import com.talsatra.dl.repo.es.schema.SchemaGenerator;
import com.appiancorp.suiteapi.type.Datatype;
import com.appiancorp.suiteapi.type.TypedValue;
import com.appiancorp.suiteapi.type.exceptions.InvalidTypeException;
import com.appiancorp.type.json.JsonContext;
import com.appiancorp.type.json.JsonConverter;
import com.codahale.metrics.ExponentiallyDecayingReservoir;
import com.codahale.metrics.Snapshot;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Joiner;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.base.Supplier;
import com.google.common.base.Throwables;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.google.common.util.concurrent.Uninterruptibles;

import io.prometheus.client.Histogram;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.elasticsearch.ElasticsearchStatusException;
import org.elasticsearch.Version;
import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.admin.cluster.node.tasks.list.ListTasksRequest;
import org.elasticsearch.action.admin.cluster.node.tasks.list.ListTasksResponse;
import org.elasticsearch.action.admin.indices.refresh.RefreshRequest;
import org.elasticsearch.action.bulk.BulkItemResponse;
import org.elasticsearch.action.bulk.BulkRequest;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.action.delete.DeleteRequest;
import org.elasticsearch.action.get.MultiGetItemResponse;
import org.elasticsearch.action.get.MultiGetRequest;
import org.elasticsearch.action.get.MultiGetResponse;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.support.ActiveShardCount;
import org.elasticsearch.action.support.WriteRequest;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.client.indices.GetIndexRequest;
import org.elasticsearch.client.indices.GetIndexResponse;
import org.elasticsearch.cluster.metadata.IndexMetadata;
import org.elasticsearch.common.Strings;
import org.elasticsearch.common.io.stream.BytesStreamOutput;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.index.IndexSettings;
import org.elasticsearch.index.VersionType;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.query.RangeQueryBuilder;
import org.elasticsearch.index.query.TermQueryBuilder;
import org.elasticsearch.index.reindex.BulkByScrollResponse;
import org.elasticsearch.index.reindex.DeleteByQueryRequest;
import org.elasticsearch.rest.RestStatus;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.SearchHits;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.tasks.TaskInfo;
import org.elasticsearch.xcontent.XContentBuilder;
import org.elasticsearch.xcontent.XContentType;
import org.elasticsearch.xcontent.json.JsonXContent;

/**
 * Elasticsearch-based implementation of {@link CdtRepo}, using the high-level REST client.
 */
public class CdtRepoEsImpl implements CdtRepo {
  /**
   * Separate child loggers let timing, query, write and reindexing output be switched on
   * independently of the main logger; timing lines are written only through logInfo.
   */
  private static final Logger LOG = Logger.getLogger(CdtRepoEsImpl.class);
  private static final Logger LOG_TIMING = Logger.getLogger(CdtRepoEsImpl.class.getName() + ".timing");
  private static final Logger LOG_QUERIES = Logger.getLogger(CdtRepoEsImpl.class.getName() + ".queries");
  private static final Logger LOG_WRITES = Logger.getLogger(CdtRepoEsImpl.class.getName() + ".writes");
  private static final Logger LOG_REINDEXING = Logger.getLogger(CdtRepoEsImpl.class.getName() + ".reindexing");

  private static final String TALSATRA_PROMETHEUS_NAMESPACE = "talsatra";
  private static final String SEARCH_SERVER_SUBSYSTEM = "search_server";
  /**
   * Forms the middle segment of every concrete index name and is compared in migrateIndex with the
   * server major version of the existing index to decide whether a reindex is needed.
   */
  private static final Integer CURRENT_SEARCH_SERVER_VERSION = 8;

  /**
   * Default bound in seconds for waiting on green cluster health after a reindex, used unless the
   * builder overrides it.
   */
  private static final int DEFAULT_CLUSTER_HEALTH_REQUEST_TIMEOUT_SECONDS = 600;

  /**
   * Each histogram is labelled with the index alias, not the concrete index, because the alias
   * field is final while the concrete name can change after a reindex.
   */
  private static final Histogram PERSIST_SUCCESS_DURATION = Histogram.build()
          .namespace(TALSATRA_PROMETHEUS_NAMESPACE)
          .subsystem(SEARCH_SERVER_SUBSYSTEM)
          .name("persist_success_duration_seconds")
          .help("Duration of successful persist call in seconds.")
          .labelNames("index")
          .register();

  private static final Histogram PERSIST_FAILURE_DURATION = Histogram.build()
          .namespace(TALSATRA_PROMETHEUS_NAMESPACE)
          .subsystem(SEARCH_SERVER_SUBSYSTEM)
          .name("persist_failure_duration_seconds")
          .help("Duration of failed persist call in seconds.")
          .labelNames("index")
          .register();

  /**
   * The async histograms time only the building and dispatch of the bulk request, because the
   * finally block in the public persistAsync runs as soon as the future is returned, before the
   * server answers.
   */
  private static final Histogram PERSIST_ASYNC_SUCCESS_DURATION = Histogram.build()
          .namespace(TALSATRA_PROMETHEUS_NAMESPACE)
          .subsystem(SEARCH_SERVER_SUBSYSTEM)
          .name("persist_async_success_duration_seconds")
          .help("Duration of successful persistAsync call in seconds.")
          .labelNames("index")
          .register();

  private static final Histogram PERSIST_ASYNC_FAILURE_DURATION = Histogram.build()
          .namespace(TALSATRA_PROMETHEUS_NAMESPACE)
          .subsystem(SEARCH_SERVER_SUBSYSTEM)
          .name("persist_async_failure_duration_seconds")
          .help("Duration of failed persistAsync call in seconds.")
          .labelNames("index")
          .register();

  /**
   * The delete histograms are shared by all three deleteData variants, so one series mixes full
   * wipes, per-type deletes and criteria deletes.
   */
  private static final Histogram DELETE_SUCCESS_DURATION = Histogram.build()
          .namespace(TALSATRA_PROMETHEUS_NAMESPACE)
          .subsystem(SEARCH_SERVER_SUBSYSTEM)
          .name("delete_success_duration_seconds")
          .help("Duration of successful delete call in seconds.")
          .labelNames("index")
          .register();

  private static final Histogram DELETE_FAILURE_DURATION = Histogram.build()
          .namespace(TALSATRA_PROMETHEUS_NAMESPACE)
          .subsystem(SEARCH_SERVER_SUBSYSTEM)
          .name("delete_failure_duration_seconds")
          .help("Duration of failed delete call in seconds.")
          .labelNames("index")
          .register();

  private static final Histogram QUERY_SUCCESS_DURATION = Histogram.build()
          .namespace(TALSATRA_PROMETHEUS_NAMESPACE)
          .subsystem(SEARCH_SERVER_SUBSYSTEM)
          .name("query_success_duration_seconds")
          .help("Duration of successful query call in seconds.")
          .labelNames("index")
          .register();

  private static final Histogram QUERY_FAILURE_DURATION = Histogram.build()
          .namespace(TALSATRA_PROMETHEUS_NAMESPACE)
          .subsystem(SEARCH_SERVER_SUBSYSTEM)
          .name("query_failure_duration_seconds")
          .help("Duration of failed query call in seconds.")
          .labelNames("index")
          .register();

  /**
   * The index alias name. The concrete index behind the alias can change, e.g. after reindexing.
   */
  private final String indexAlias;
  /**
   * Written as the last hyphen-separated segment of the concrete index name and parsed back from
   * that segment in migrateIndex.
   */
  private final int indexVersion;
  /**
   * Volatile because reindexUpgradeInPlace and waitForAsyncReindexing may replace it on the
   * reindex thread while request threads read it to address every request.
   */
  private volatile String indexName;
  /**
   * Built once from the builder and reused for index creation, recreation in deleteData and the
   * dynamic-settings update after migration.
   */
  private final Settings indexSettings;

  /**
   * Wraps the lazy initializer, so the first get triggers index migration and the settings update
   * before any client is handed out.
   */
  private final Supplier<ClientProvider> clientProviderSupplier;

  /**
   * Both providers start without registered entities and are filled only by addSchema; persist and
   * query paths reject or cannot resolve types that were never registered.
   */
  private final InMemoryCdtPersistenceMetadataProvider mdProvider;
  private final InMemoryExtendedDataTypeProvider dtProvider;

  /**
   * Attached only by the public persistAsync; the synchronous path passes no listeners.
   */
  private final ActionListener<BulkResponse> loggingListener;

  /**
   * Keeps track of request sizes for each Type. The request sizes are used to pre-size
   * byte buffers for JSON writes.
   */
  private final ConcurrentMap<Long, com.codahale.metrics.Histogram> indexRequestSizes = new ConcurrentHashMap<>();

  /**
   * Used as the time unit of scheduleWithFixedDelay with an initial delay and delay of 1, so with
   * the default HOURS each TTL task first runs after one hour and then one hour after each run
   * ends.
   */
  private final TimeUnit ttlCleanupInterval;
  /**
   * When true, migrateIndex keeps serving from the old index and runs the reindex on a separate
   * thread.
   */
  private final boolean reindexAsync;
  private final Integer clusterHealthRequestTimeoutSeconds;
  /**
   * Controls an extra refresh after each TTL cleanup run; unset builder values fall back to the
   * constant below.
   */
  private final boolean refreshIndexAfterTtlDeletion;
  private final boolean DEFAULT_REFRESH_INDEX_AFTER_TTL_DELETION = false;

  /**
   * Boxed and null unless the builder setter was called; passed unchanged to IndexManager.reindex.
   */
  private final Boolean useExternalVersionType;

  /**
   * Caches a size-distribution snapshot per type for 5 seconds so createIndexRequest does not
   * compute percentiles from the reservoir on every write; sizes recorded in that window affect
   * only the next snapshot.
   */
  private final LoadingCache<Datatype, Snapshot> snapshotCache = CacheBuilder.newBuilder()
      .expireAfterWrite(5, TimeUnit.SECONDS)
      .initialCapacity(5)
      .build(new CacheLoader<Datatype, Snapshot>() {
        @Override
        public Snapshot load(Datatype key) {
          // Looks the histogram up by type id, so a type must have been registered through
          // addSchema before its first write, or h is null here.
          com.codahale.metrics.Histogram h = indexRequestSizes.get(key.getId());
          Snapshot s = h.getSnapshot();
          if (LOG.isDebugEnabled()) {
            LOG.debug(String.format("Distribution values for %s/%s:", key.getId(), key.getName()));
            LOG.debug(String.format("count=%s, max=%s, mean=%s, min=%s, p50=%s, p75=%s, p90=%s, p95=%s, p98=%s, "
                    + "p99=%s, p999=%s", h.getCount(), s.getMax(), s.getMean(), s.getMin(), s.getMedian(),
                s.get75thPercentile(), s.getValue(0.9), s.get95thPercentile(), s.get98thPercentile(), s.get99thPercentile(),
                s.get999thPercentile()));
          }
          // The snapshot is returned whether or not debug logging is on; the logging only reports
          // the same distribution.
          return s;
        }
      });

  /**
   * Both executors stay null until first needed; close checks for null before shutting them down.
   */
  private ScheduledExecutorService ttlCleanupExecutor;
  private ExecutorService reindexExecutor;

  /**
   * Holds the union of every schema registered so far; registerSchema generates the mapping from
   * this plus the addition, not from the addition alone.
   */
  private Schema<Datatype> currentSchema;

  /**
   * Takes every value from the builder; index migration happens here only when initializeOnStart
   * was set, otherwise on the first getClient call.
   */
  private CdtRepoEsImpl(Builder builder) {
    this.indexAlias = builder.index;
    this.indexVersion = builder.version;
    // For alias "orders" and version 3 the starting concrete name is "orders-8-3"; migrateIndex
    // may replace it with the name of an existing index.
    this.indexName = this.indexAlias + "-" + CURRENT_SEARCH_SERVER_VERSION + "-" + this.indexVersion;
    this.indexSettings = buildIndexSettings(builder);
    // The type provider starts with bootstrap types while the metadata provider starts empty, so
    // only types registered later count as persistable.
    this.dtProvider = InMemoryExtendedDataTypeProvider.getInstanceWithBootstrapTypes();
    this.mdProvider = InMemoryCdtPersistenceMetadataProvider.getEmptyInstance();
    this.loggingListener = new LoggingBulkResponseActionListener();
    this.currentSchema = CdtSchema.empty();
    this.ttlCleanupInterval = builder.ttlInterval;
    this.reindexAsync = builder.reindexAsync;
    this.clusterHealthRequestTimeoutSeconds = builder.clusterHealthRequestTimeoutSeconds;
    // A null builder value means the caller never set it, which maps to the false default.
    this.refreshIndexAfterTtlDeletion = builder.refreshIndexAfterTtlDeletion == null ? DEFAULT_REFRESH_INDEX_AFTER_TTL_DELETION :
        builder.refreshIndexAfterTtlDeletion;
    this.useExternalVersionType = builder.useExternalVersionType;
    this.clientProviderSupplier = getClientProviderInitializer(builder.clientProvider);

    // Eager initialization makes migration failures surface from build() instead of from the first
    // repository call.
    if (builder.initializeOnStart) {
      clientProviderSupplier.get();
    }
  }

  /**
   * Applies the builder values first, then the slow-log thresholds, then the custom JSON last, so
   * a key repeated in the JSON replaces the earlier value.
   */
  private static Settings buildIndexSettings(Builder builder) {
    Settings.Builder settingsBuilder = Settings.builder()
        .put(EsSettings.INDEX_NUMBER_OF_SHARDS, builder.numberOfShards)
        .put(EsSettings.INDEX_NUMBER_OF_REPLICAS, builder.numberOfReplicas)
        .put(EsSettings.INDEX_MAX_RESULT_WINDOW, builder.maxResultWindow)
        .put(EsSettings.INDEX_MAX_TERMS_COUNT, builder.maxTermsCount)
        .put(EsSettings.INDEX_MAX_ANALYZED_OFFSET, builder.maxAnalyzedOffset);

    // Slow-log thresholds are on unless disableSlowQueryLog was called: queries, fetches and
    // indexing log at info above 100ms and at warn above 500ms.
    if (builder.slowQueryLogEnabled) {
      settingsBuilder.put(EsSettings.INDEX_SEARCH_SLOWLOG_THRESHOLD_QUERY_WARN, "500ms")
          .put(EsSettings.INDEX_SEARCH_SLOWLOG_THRESHOLD_QUERY_INFO, "100ms")
          .put(EsSettings.INDEX_SEARCH_SLOWLOG_THRESHOLD_FETCH_WARN, "500ms")
          .put(EsSettings.INDEX_SEARCH_SLOWLOG_THRESHOLD_FETCH_INFO, "100ms")
          .put(EsSettings.INDEX_INDEXING_SLOWLOG_THRESHOLD_INDEX_WARN, "500ms")
          .put(EsSettings.INDEX_INDEXING_SLOWLOG_THRESHOLD_INDEX_INFO, "100ms");
    }

    // The builder already rejects null or empty JSON, so this check only skips the load when no
    // custom settings were given.
    if (!Strings.isNullOrEmpty(builder.jsonSettings)) {
      settingsBuilder.loadFromSource(builder.jsonSettings, XContentType.JSON);
    }

    return settingsBuilder.build();
  }

  /**
   * The initialize body obtains the client, migrates the index and updates its settings before
   * returning the same provider that getClient then uses.
   */
  private LazyInitializer<ClientProvider> getClientProviderInitializer(ClientProvider clientProvider) {
    return new LazyInitializer<ClientProvider>() {
      @Override
      protected ClientProvider initialize() {
        RestHighLevelClient client = clientProvider.get();
        // Must run before the settings update below, because migration may change indexName to an
        // existing or newly created index and the update targets that name.
        migrateIndex(client);

        //Update the dynamic index settings to the configured values
        Settings settings = Settings.builder()
            .put(EsSettings.INDEX_NUMBER_OF_REPLICAS, indexSettings.getAsInt(EsSettings.INDEX_NUMBER_OF_REPLICAS, -1))
            .put(EsSettings.INDEX_MAX_RESULT_WINDOW, indexSettings.getAsInt(EsSettings.INDEX_MAX_RESULT_WINDOW, -1))
            .put(EsSettings.INDEX_MAX_TERMS_COUNT, indexSettings.getAsInt(EsSettings.INDEX_MAX_TERMS_COUNT, -1))
            .put(EsSettings.INDEX_MAX_ANALYZED_OFFSET, indexSettings.getAsInt(EsSettings.INDEX_MAX_ANALYZED_OFFSET, -1))
            .build();

        // Shard count is left out because it cannot change on an existing index; migrateIndex
        // rejects a mismatch instead. A missing key would be sent as -1.
        IndexManager.updateSettings(client, indexName, settings);

        return clientProvider;
      }
    };
  }

  /**
   * Checks whether the index behind the alias needs to be migrated.
   * <pre>
   * - No index: create it.
   * - Same index version, older Elasticsearch major version: reindex into the new index.
   * - Same index version, different index name: keep using the existing index.
   * - Older index version: delete and recreate the index.
   * </pre>
   * The number of shards cannot change without incrementing the index version.
   */
  private void migrateIndex(RestHighLevelClient client) {
    // Holds the indices, aliases and settings found for the alias name, which can match either an
    // alias or a concrete index of that name.
    GetIndexResponse resp;

    try {
      // Any status exception from the lookup is taken as the index not existing, so the branch
      // below creates the concrete index with the alias attached.
      resp = client.indices().get(new GetIndexRequest(indexAlias), RequestOptions.DEFAULT);
    } catch (ElasticsearchStatusException ignore) {
      //Index is not found. Do creation.
      IndexManager.createIfNotExists(client, indexName, indexAlias, indexSettings);
      return;
    } catch (IOException e) {
      // Transport failures are not treated as a missing index; construction or first use fails
      // instead.
      throw new IllegalStateException("Failed to get index [" + indexAlias + "] during migration", e);
    }

    String[] indices = resp.getIndices();
    // An empty answer is treated like a missing index.
    if (indices == null || indices.length == 0) {
      IndexManager.createIfNotExists(client, indexName, indexAlias, indexSettings);
      return;
    }

    // The code below addresses a single concrete index, so an alias spread over several indices is
    // refused rather than guessed at.
    if (indices.length > 1) {
      throw new IllegalStateException("Multiple indices exist for alias [" + indexAlias + "] : " + Arrays.toString(indices));
    }

    //An index named like the alias exists without any alias; recreate it
    if (resp.getAliases().containsKey(indexAlias) && resp.getAliases().get(indexAlias).size() == 0) {
      // Deleting the plain index frees the name so it can be created as an alias of the versioned
      // concrete index.
      IndexManager.deleteIfExists(client, indexAlias);
      IndexManager.createIfNotExists(client, indexName, indexAlias, indexSettings);
      return;
    }

    // From here on exactly one concrete index stands behind the alias.
    String currIndex = indices[0];
    Settings currSettings = resp.getSettings().get(currIndex);

    //Check index version should match
    String[] parts = currIndex.split("-");
    // For "orders-8-3" the last segment gives version 3; a name whose last segment is not a number
    // makes parseInt throw.
    int currVersion = Integer.parseInt(parts[parts.length - 1]);

    // Equal versions lead to one of three outcomes: reindex for an older server major version,
    // adoption of a differently named index, or keeping the current one.
    if (currVersion == indexVersion) {
      //If the current # of shards differs from the setting, the index has to be recreated with a new version,
      // because # shard changes won't reflect in existing indices.
      int currNumShards = resp.getSettings().get(currIndex).getAsInt(EsSettings.INDEX_NUMBER_OF_SHARDS, 0);
      // Both counts default to 0 when absent, so a missing setting on either side still compares.
      int numShards = indexSettings.getAsInt(EsSettings.INDEX_NUMBER_OF_SHARDS, 0);

      // Continuing would leave the index with the old shard count, so the caller must bump the
      // version to force a delete and recreate.
      if (currNumShards != numShards) {
        throw new IllegalStateException(String.format("Current setting [%s=%d] for Elasticsearch index (%s) doesn't match the " +
            "new value (%d). The index version must be incremented to recreate the index with the [%s=%d]",
            EsSettings.INDEX_NUMBER_OF_SHARDS, currNumShards, indexAlias, numShards, EsSettings.INDEX_NUMBER_OF_SHARDS, numShards));
      }

      // Take the Elasticsearch version from the index name if it contains one,
      // otherwise from the version the index was created with
      String[] versions = currIndex.substring(indexAlias.length() + 1).split("-");
      // The suffix after the alias keeps the split independent of hyphens inside the alias:
      // "orders-8-3" gives ["8","3"], so the major version is 8; "orders-3" gives ["3"], so the
      // major version is read from the index's creation-version setting.
      int esVersion = versions.length == 2 ? Integer.parseInt(versions[0]) : IndexMetadata.SETTING_INDEX_VERSION_CREATED.get(
          currSettings).major;

      // IF new ES ver is a major increment, we reindex
      if (esVersion < CURRENT_SEARCH_SERVER_VERSION) {
        LOG.info(String.format("Index is a major version behind current Elasticsearch version" +
                "[created={%d},current{%d}]." +
                "Reindexing documents from index[%s] to index[%s]",
            esVersion, CURRENT_SEARCH_SERVER_VERSION, currIndex, indexName));

        // Reindexing copies documents and mapping into indexName, which still holds the name built
        // from the current constants.
        reindex(client, indexAlias, currIndex, indexName, indexSettings);
      } else if (!currIndex.equals(indexName)) {
        // Same version but a different index name: keep using the existing index
        indexName = currIndex;
        // Adopting the existing name means every later request and the settings update target the
        // index already behind the alias.
        return;
      } else {
        //Values are okay. Proceed and update settings
        LOG.info(String.format("Elasticsearch index (%s) has the most recent version (%d).", indexName, indexVersion));
      }
    } else if (currVersion >= indexVersion) {
      // Equality was handled above, so this branch means the stored version is strictly greater
      // than the configured one.
      throw new IllegalStateException(String.format("Elasticsearch index version (%d) is greater than index version of " +
              "CdtRepo (%d) for index (%s). This usually indicates a data corruption or a developer bug.",
          currVersion, indexVersion, indexAlias));
    } else {
      //Older version of index. Delete and recreate
      LOG.info(String.format("Elasticsearch index (%s) has an older version (%d)." +
              " Will delete and create the index with version (%d)",
          indexName, currVersion, indexVersion));

      // Unlike the reindex branch, the documents of an older-version index are discarded here, not
      // copied.
      IndexManager.deleteIfExists(client, currIndex);
      IndexManager.createIfNotExists(client, indexName, indexAlias, indexSettings);
    }
  }

  /**
   * Reindexes existing documents (along with mapping) from currIndex into newIndex.
   * <p>
   * If newIndex already exists, it is deleted first, unless running in async mode and a reindex task from currIndex
   * to newIndex is still running, in which case that task is waited for.
   * <p>
   * In async mode the reindexing runs on a separate thread and the current index stays in use until it is done.
   */
  private void reindex(RestHighLevelClient client, String alias, String currIndex, String newIndex, Settings settings) {
    // A leftover target index can come from an interrupted earlier attempt or from a reindex still
    // in progress elsewhere; the task list tells them apart.
    if (IndexManager.exists(client, newIndex)) {
      // A running task is only looked for in async mode; in sync mode any existing target index is
      // deleted and rebuilt.
      if (reindexAsync && isAsyncReindexing(client, currIndex, newIndex)) {
        // Requests keep using the old index until waitForAsyncReindexing sees it disappear and
        // switches the name.
        indexName = currIndex;
        reindexExecutor = Executors2.newOptionalSingleThreadSingleItemExecutor("CdtRepoEsImpl-reindex-thread");
        reindexExecutor.execute(() -> waitForAsyncReindexing(client, currIndex, newIndex));
        return;
      } else {
        // Removing the stale target lets reindexUpgradeInPlace create it again with the configured
        // settings and copy the data from scratch.
        IndexManager.deleteIfExists(client, newIndex);
      }
    }

    if (reindexAsync) {
      // In async mode the old index stays in use until the background reindex finishes and
      // switches indexName itself.
      indexName = currIndex;
      reindexExecutor = Executors2.newOptionalSingleThreadSingleItemExecutor("CdtRepoEsImpl-reindex-thread");
      reindexExecutor.execute(() -> reindexUpgradeInPlace(client, alias, currIndex, newIndex, settings));
    } else {
      // In sync mode the caller, usually the lazy initializer, blocks until the copy, health wait
      // and alias move are done.
      reindexUpgradeInPlace(client, alias, currIndex, newIndex, settings);
    }
  }

  /**
   * Creates the target without the alias so readers stay on the old index during the copy, then
   * copies mapping and documents, restores settings, waits for green and only then moves the alias
   * and switches indexName.
   */
  private void reindexUpgradeInPlace(RestHighLevelClient client, String alias, String currIndex, String newIndex, Settings settings) {
    if (LOG_REINDEXING.isInfoEnabled()) {
      LOG_REINDEXING.info(String.format("Starting to reindex documents from index[%s] to index[%s]", currIndex, newIndex));
    }

    long startTime = System.nanoTime();

    //Create index with new version
    IndexManager.create(client, newIndex, Optional.empty(), settings);

    //Move old mapping to new index
    Map<String, Object> mapping = MappingManager.getMapping(client, currIndex);
    // The mapping is copied before any document so the copied documents use the same field types
    // as the source index.
    MappingManager.put(client, newIndex, mapping);

    //Update new index settings for faster reindex procedure
    IndexManager.updateSettings(client, newIndex,
        Settings.builder().put(EsSettings.INDEX_REFRESH_INTERVAL, -1)
            .put(EsSettings.INDEX_NUMBER_OF_REPLICAS, 0)
            .build());

    // Replicas are 0 and refresh is disabled at this point, which speeds up bulk copying; both are
    // restored right after. The returned count is used only in the log line.
    long numDocs = IndexManager.reindex(client, currIndex, newIndex, this.useExternalVersionType);

    //Update settings for new Index to previous ones
    IndexManager.updateSettings(client, newIndex, Settings.builder()
        .put(EsSettings.INDEX_REFRESH_INTERVAL, IndexSettings.DEFAULT_REFRESH_INTERVAL)
        .put(EsSettings.INDEX_NUMBER_OF_REPLICAS, indexSettings.getAsInt(EsSettings.INDEX_NUMBER_OF_REPLICAS, -1))
        .put(EsSettings.INDEX_MAX_RESULT_WINDOW, indexSettings.getAsInt(EsSettings.INDEX_MAX_RESULT_WINDOW, -1))
        .put(EsSettings.INDEX_MAX_TERMS_COUNT, indexSettings.getAsInt(EsSettings.INDEX_MAX_TERMS_COUNT, -1))
        .put(EsSettings.INDEX_MAX_ANALYZED_OFFSET, indexSettings.getAsInt(EsSettings.INDEX_MAX_ANALYZED_OFFSET, -1))
        .build());

    // Waits for green after replicas are restored so the alias moves only once the new index is
    // fully allocated, bounded by the configured timeout.
    IndexManager.waitForGreen(client, newIndex, clusterHealthRequestTimeoutSeconds);

    //Move the alias to the new index
    IndexManager.updateAlias(client, alias, currIndex, newIndex);

    // The old index is neither deleted nor detached beyond the alias move here; only this
    // instance's target changes.
    indexName = newIndex;

    if (LOG_REINDEXING.isInfoEnabled()) {
      // Integer division truncates to whole seconds, so 2.9e9 ns is logged as 2 seconds.
      long timeTaken = (System.nanoTime() - startTime) / 1000000000;
      LOG_REINDEXING.info(String.format("Finished reindexing %d documents from index[%s] to index[%s] in %d seconds.", numDocs, currIndex, newIndex, timeTaken));
    }
  }

  /**
   * Checks whether there exists a currently executing reindexing task from currIndex to newIndex
   */
  private static boolean isAsyncReindexing(RestHighLevelClient client, String currIndex, String newIndex) {
    // Only reindex tasks are listed. A task counts as matching when its description mentions both
    // index names as substrings. An error listing tasks is thrown.
    ListTasksRequest listTasksRequest = new ListTasksRequest().setActions("indices:data/write/reindex").setDetailed(true);

    try {
      // The detailed flag is needed for tasks to carry descriptions, which the loop below
      // searches.
      ListTasksResponse tasksResponse = client.tasks().list(listTasksRequest, RequestOptions.DEFAULT);

      for (TaskInfo task : tasksResponse.getTasks()) {
        // Matching by substring means an index whose name contains the other name as a prefix also
        // matches.
        if (task.getDescription().contains(currIndex) && task.getDescription().contains(newIndex)) {
          return true;
        }
      }

      return false;
    } catch (IOException e) {
      LOG.error("Error getting tasks list: ", e);
      throw new IllegalStateException("Error getting tasks list", e);
    }
  }

  /**
   * Polls once a second for the old index to vanish; that or an interrupt are the only ways out,
   * and each hour without either logs a warning and starts another round.
   */
  private void waitForAsyncReindexing(RestHighLevelClient client, String currIndex, String newIndex) {
    if (LOG_REINDEXING.isInfoEnabled()) {
      LOG_REINDEXING.info(String.format("Waiting for reindexing from index[%s] to index[%s] to complete for 1 hour.", currIndex,
          newIndex));
    }

    while (IndexManager.exists(client, currIndex)) {
      long startTime = System.nanoTime();
      // The inner loop bounds one round to an hour so the warning below is logged periodically
      // instead of never.
      while (System.nanoTime() - startTime < TimeUnit.HOURS.toNanos(1L)) {
        if (!IndexManager.exists(client, currIndex)) {
          if (LOG_REINDEXING.isInfoEnabled()) {
            LOG_REINDEXING.info(String.format("Reindexing from index[%s] to index[%s] completed successfully.", currIndex, newIndex));
          }
          // The switch happens only after the old index is gone, so requests never target a
          // half-copied index from this path.
          indexName = newIndex;
          return;
        }

        try {
          Thread.sleep(1000L);
        } catch (InterruptedException ex) {
          LOG_REINDEXING.error(String.format("Error when waiting 1 hour for reindexing from index[%s] to index[%s] to complete.",
              currIndex, newIndex));
          // Restoring the interrupt flag lets the executor see the interruption; indexName then
          // stays on the old index.
          Thread.currentThread().interrupt();
          return;
        }
      }

      LOG_REINDEXING.warn(String.format("Timed out when waiting 1 hour for reindexing from index[%s] to index[%s] to complete. " +
          "Waiting 1 more hour.", currIndex, newIndex));
    }
  }

  /**
   * Creates the builder instance with the mandatory parameters.
   *
   * @param index            index name
   * @param clientProvider   client provider
   * @param numberOfReplicas number of replicas
   * @return the builder instance
   */
  public static Builder builder(String index, ClientProvider clientProvider, int numberOfReplicas) {
    // The three arguments are the only values without defaults; all other settings come from the
    // Builder setters.
    return new Builder(index, clientProvider, numberOfReplicas);
  }

  /**
   * Collects index, shard, limit, migration and TTL options; every setter returns the builder so
   * calls can be chained before build.
   */
  public static class Builder {
    private final String index;
    private final ClientProvider clientProvider;
    private final int numberOfReplicas;
    private int numberOfShards = 1;
    /**
     * Default search result window of 100000, which also caps how large the unlimited-batch query
     * in executeQuery can be.
     */
    private int maxResultWindow = 100000;
    private int maxTermsCount = IndexConfiguration.MAX_TERMS_COUNT.getDefaultValue();
    private int maxAnalyzedOffset = IndexConfiguration.MAX_ANALYZED_OFFSET.getDefaultValue();
    private String jsonSettings;
    private boolean initializeOnStart = false;
    private boolean reindexAsync = false;

    private boolean slowQueryLogEnabled = true;
    private TimeUnit ttlInterval = TimeUnit.HOURS;
    /**
     * Version 0 by default; raising it makes migrateIndex delete and recreate an index carrying a
     * lower version.
     */
    private int version = 0;
    private Integer clusterHealthRequestTimeoutSeconds = DEFAULT_CLUSTER_HEALTH_REQUEST_TIMEOUT_SECONDS;
    /**
     * Left null unless set, unlike the other flags, and passed as is to reindexing.
     */
    private Boolean useExternalVersionType;

    /**
     * Null here means unset; the repository constructor turns that into false.
     */
    private Boolean refreshIndexAfterTtlDeletion;

    private Builder(String index, ClientProvider clientProvider, int numberOfReplicas) {
      // Validation happens here, so every built repository has a non-empty alias, a provider and a
      // non-negative replica count.
      Preconditions.checkArgument(!Strings.isNullOrEmpty(index), "index cannot be null or empty");
      Preconditions.checkNotNull(clientProvider, "clientProvider");
      Preconditions.checkArgument(numberOfReplicas >= 0, "numberOfReplicas must be a non-negative number. " +
          "Was given (%d).", numberOfReplicas);
      this.index = index;
      this.clientProvider = clientProvider;
      this.numberOfReplicas = numberOfReplicas;
    }

    /**
     * Sets the number of index shards.
     * The value must be in (0, 1024] range.
     */
    public Builder setNumberOfShards(int numberOfShards) {
      // For example 0 or 1025 is rejected with IllegalArgumentException, while 1 and 1024 are
      // accepted.
      Preconditions.checkArgument(numberOfShards > 0 && numberOfShards <= 1024, "numberOfShards must be in (0,1024] range. " +
          "Was given (%d).", numberOfShards);
      this.numberOfShards = numberOfShards;
      return this;
    }

    /**
     * Sets the limit on the number of hits returned by a search.
     */
    public Builder setMaxResultWindow(int maxResultWindow) {
      // Zero or negative values are rejected; the limit is sent as the index's max result window
      // setting.
      Preconditions.checkArgument(maxResultWindow > 0, "maxResultWindow must be greater than 0. Was given " +
          "(%d).", maxResultWindow);
      this.maxResultWindow = maxResultWindow;
      return this;
    }

    /**
     * Sets the limit on the number of terms.
     */
    public Builder setMaxTermsCount(int maxTermsCount) {
      // No range check is applied, unlike the result window.
      this.maxTermsCount = maxTermsCount;
      return this;
    }

    /**
     * Sets the limit of the number of characters that will be analyzed for a highlight request.
     */
    public Builder setMaxAnalyzedOffset(int maxAnalyzedOffset) {
      this.maxAnalyzedOffset = maxAnalyzedOffset;
      return this;
    }

    public Builder withCustomJsonSettings(String jsonSettings) {
      // Null or empty JSON is rejected here, so buildIndexSettings loads custom settings only when
      // this was called with content.
      Preconditions.checkArgument(!Strings.isNullOrEmpty(jsonSettings), "jsonSettings cannot be null or empty");
      this.jsonSettings = jsonSettings;
      return this;
    }

    public Builder disableSlowQueryLog() {
      this.slowQueryLogEnabled = false;
      return this;
    }

    /**
     * Makes the constructor obtain the client at once, running migration during build instead of
     * on first use.
     */
    public Builder initializeOnStart() {
      this.initializeOnStart = true;
      return this;
    }

    /**
     * Turns on background reindexing during migration; without it the reindex blocks
     * initialization.
     */
    public Builder reindexAsync() {
      this.reindexAsync = true;
      return this;
    }

    @VisibleForTesting
    Builder setTtlCleanupInterval(TimeUnit timeUnit) {
      this.ttlInterval = timeUnit;
      return this;
    }


    /**
     * Sets the version of the index. An existing index with an older version is recreated.
     */
    public Builder setVersion(int version) {
      // Uses checkState, so a negative version raises IllegalStateException rather than
      // IllegalArgumentException.
      Preconditions.checkState(version >= 0, "version must be greater than or equal to 0");
      this.version = version;
      return this;
    }

    /**
     * Sets the maximum time to wait during elasticsearch cluster health check (waiting for green status)
     * during full index reindexing.
     *
     * @param clusterHealthRequestTimeoutSeconds maximum seconds to wait for the cluster health check
     * @return the builder instance
     */
    public Builder setClusterHealthRequestTimeoutSeconds(int clusterHealthRequestTimeoutSeconds) {
      // No range check; the value goes straight to the green-health wait after reindexing.
      this.clusterHealthRequestTimeoutSeconds = clusterHealthRequestTimeoutSeconds;
      return this;
    }

    /**
     * Sets whether to refresh the index after ttl-based index cleanup. Defaults to false if not specified.
     */
    public Builder setRefreshIndexAfterTtlDeletion(Boolean refreshIndexAfterTtlDeletion) {
      this.refreshIndexAfterTtlDeletion = refreshIndexAfterTtlDeletion;
      return this;
    }

    /**
     * Sets whether reindexing uses the external version type.
     */
    public Builder setUseExternalVersionType(boolean useExternalVersionType) {
      // The primitive argument is boxed, so once called the field is never null.
      this.useExternalVersionType = useExternalVersionType;
      return this;
    }

    /**
     * Each call builds a new repository from the current builder values.
     */
    public CdtRepoEsImpl build() {
      return new CdtRepoEsImpl(this);
    }
  }

  /**
   * Every call passes through the lazy supplier, so whichever public method runs first also
   * performs index migration.
   */
  private RestHighLevelClient getClient() {
    return clientProviderSupplier.get().get();
  }

  @Override
  public String getName() {
    // Returns the alias, which stays fixed while the concrete index behind it may change.
    return indexAlias;
  }

  @Override
  public RepoMetadata getRepoMetadata() {
    RestHighLevelClient client = getClient();
    String clientName = client.getClass().getName();
    // Reports the client library version, while the server version below comes from a live info
    // call.
    Version clientVersion = Version.CURRENT;

    String version;
    try {
      // A failing info call turns into IllegalStateException rather than a checked exception.
      version = client.info(RequestOptions.DEFAULT).getVersion().getNumber();
    } catch (IOException e) {
      throw new IllegalStateException("Failed to get cluster info", e);
    }
    return new RepoMetadata("ElasticSearch", version, clientName, clientVersion.toString());
  }

  @Override
  public void registerSchema(Schema<Datatype> schema) {
    // Getting the client first ensures migration has finished and indexName is final before the
    // mapping is put.
    registerSchema(schema, getClient());
  }

  /**
   * Synchronized so concurrent registrations cannot both read the same currentSchema and lose one
   * another's types when merging.
   */
  private synchronized void registerSchema(Schema<Datatype> schema, RestHighLevelClient client) {
    validateSchema(schema);
    CdtSchema newSchema = CdtSchema.builder()
        .addSchema(currentSchema)
        .addSchema(schema)
        .build();

    // The mapping covers every type registered so far plus the addition, so putting it never drops
    // earlier fields.
    Map<String, Object> mapping = RecordSchemaGenerator.toEsMapping(newSchema);
    try {
      long startTimeNs = System.nanoTime();
      // Only after this put succeeds are the types added to the providers, so a failed
      // registration leaves the repository unchanged.
      MappingManager.put(client, indexName, mapping);

      if (LOG_TIMING.isInfoEnabled()) {
        List<String> rootDtsStrings = schema.getDataEntities().stream()
            .map(e -> Datatypes.asString(e.getType()))
            .collect(Collectors.toList());

        logInfo(startTimeNs, "Write Schema", "Requested schema: " + rootDtsStrings);
      }
    } catch (Throwable t) {
      // Any failure, including errors, is rewrapped with the mapping and index name for diagnosis.
      throw new RuntimeException(String.format("Failed to put mapping(%s) for index(%s)", mapping, indexName), t);
    }

    addSchema(schema);
  }

  /**
   * Records types and metadata in the shared providers, gives each entity a size histogram, merges
   * the schema and schedules TTL cleanup for entities with automatic deletion.
   */
  private void addSchema(Schema<Datatype> schema) {
    dtProvider.addDatatypes(schema.getAllTypes());

    Set<Runnable> ttlTasks = new HashSet<>();
    for (Entity<Datatype> entity : schema.getDataEntities()) {
      Datatype dt = entity.getType();
      PersistenceMetadata metadata = entity.getPersistenceMetadata();
      mdProvider.add(dt, metadata);
      // putIfAbsent keeps the existing size history when a type is registered again.
      indexRequestSizes.putIfAbsent(dt.getId(), new com.codahale.metrics.Histogram(new ExponentiallyDecayingReservoir()));

      if (metadata.isAutomaticDeletionEnabled()) {
        String typeKey = SchemaGenerator.getTypeKey(dt);
        // The TTL and type key are captured now, so later metadata changes do not alter an already
        // scheduled task.
        ttlTasks.add(() -> deleteAllOldDocuments(metadata.getTtlMsBeforeDeletion(), typeKey));
      }
    }

    currentSchema = CdtSchema.builder()
        .addSchema(currentSchema)
        .addSchema(schema)
        .build();

    if (!ttlTasks.isEmpty()) {
      // One scheduler is created on the first schema with TTL entities and reused for later ones;
      // it is named after indexName at that moment.
      if (ttlCleanupExecutor == null) {
        this.ttlCleanupExecutor =
            Executors2.newSingleThreadScheduledExecutor(
                "talsatra-search-server-ttl-cleanup-" + indexName, true);
      }
      // Each registration schedules its own tasks; the first run waits one interval unit.
      ttlTasks.forEach(r -> ttlCleanupExecutor.scheduleWithFixedDelay(r, 1, 1, ttlCleanupInterval));
    }
  }

  /**
   * Rejects an empty addition, non-record root types, missing id properties and generated ids
   * before anything is written.
   */
  private void validateSchema(Schema<Datatype> addition) {
    Preconditions.checkNotNull(addition);
    Preconditions.checkArgument(addition.getDataEntities().size() > 0, "Must provide at least one Datatype to be registered");
    for (Entity<Datatype> entity : addition.getDataEntities()) {
      Datatype dt = entity.getType();
      // Only record types can be roots, because each becomes a document type in the mapping.
      Preconditions.checkArgument(dt.isRecordType(), "Root data type must be a record: %s", Datatypes.asString(dt));

      PersistenceMetadata metadata = entity.getPersistenceMetadata();
      Preconditions.checkArgument(!Strings.isNullOrEmpty(metadata.getIdPropertyName()), "Id property is required: %s", entity);
      // Documents are stored under the id taken from the record, so ids generated elsewhere have
      // no path here.
      if (metadata.isGeneratedId()) {
        throw new UnsupportedOperationException(String.format("Generated id is not supported [dt=%s,metadata=%s]", dt, metadata));
      }

      // A throwaway provider checks that the id property resolves without touching the shared
      // provider, which must change only after the mapping is put.
      InMemoryCdtPersistenceMetadataProvider tempMdProvider = InMemoryCdtPersistenceMetadataProvider.getEmptyInstance();
      tempMdProvider.add(dt, metadata);
      tempMdProvider.getIdPropertyIndex(dt); //Verify that the ID property index can be determined
    }
  }

  @VisibleForTesting
  void deleteAllOldDocuments(long ttlMs, String type) {
    try {
      long timeDeleteHorizon = System.currentTimeMillis() - ttlMs;

      // _ts and _t are the fields createIndexRequest adds to every document, so only documents
      // written through this class are matched.
      RangeQueryBuilder rangeQuery = QueryBuilders.rangeQuery("_ts").lt(timeDeleteHorizon);
      TermQueryBuilder query = QueryBuilders.termQuery("_t", type);
      BoolQueryBuilder fullQuery = QueryBuilders.boolQuery().must(rangeQuery).must(query);

      // Version conflicts do not abort, so documents updated during the run are skipped rather
      // than failing the whole deletion.
      DeleteByQueryRequest deleteRequest = new DeleteByQueryRequest(indexName)
          .setWaitForActiveShards(ActiveShardCount.DEFAULT)
          .setRefresh(false)
          .setQuery(fullQuery)
          .setAbortOnVersionConflict(false);

      if (LOG.isDebugEnabled()) {
        LOG.debug("TTL cleanup query for [" + indexName + " - " + type + "]: " + deleteRequest);
      }

      BulkByScrollResponse deleteResponse = getClient().deleteByQuery(deleteRequest, RequestOptions.DEFAULT);

      if (LOG.isInfoEnabled()) {
        long numDeleted = deleteResponse.getDeleted();
        long deleteTimeMs = deleteResponse.getTook().getMillis();

        LOG.info("Deleted [" + numDeleted + "] old documents created before [" + new Timestamp(timeDeleteHorizon) + "] " +
            "from [" + indexName + " - " + type + "]; took [" + deleteTimeMs + "]ms.");
      }
    } catch (Throwable t) {
      // Every failure is only logged, because an exception escaping a task run by
      // scheduleWithFixedDelay stops all its later runs.
      LOG.error("Error deleting expired documents for " + indexName, t);
    }

    // The refresh runs even when the deletion failed, and its own failure is only logged for the
    // same reason.
    if (refreshIndexAfterTtlDeletion) {
      LOG.debug("Attempting to refresh index " + indexName);

      try {
        IndexManager.refreshIndex(getClient(), indexName);
        LOG.debug("Successfully refreshed index " + indexName);
      } catch (Throwable refreshThrowable) {
        LOG.error("Could not refresh index for " + indexName, refreshThrowable);
      }
    }
  }

  @Override
  public Schema<Datatype> getSchema() {
    // Returns the merged schema, empty until the first successful registerSchema.
    return currentSchema;
  }

  /**
   * @return types in the schema
   * @deprecated prefer {@link #getSchema()} and its methods instead
   */
  @Deprecated
  public ImmutableSet<Datatype> getSchemaTypes() {
    // Includes the bootstrap types as well as registered ones, since it reads the type provider
    // directly.
    return dtProvider.getDatatypes();
  }

  /**
   * Throws before any request is built when strict visibility is asked for without durability.
   */
  private static void validatePersistRequestOptions(PersistRequest<Datatype, TypedValue, TypedValue> req) {
    WriteDurabilityLevel wdl = req.getWriteDurability();
    WriteVisibilityLevel wvl = req.getWriteVisibility();

    //Strict write visibility cannot be combined with no write durability
    if (wvl == WriteVisibilityLevel.STRICT && wdl == WriteDurabilityLevel.NONE) {
      throw new UnsupportedOperationException("Unsupported combination of options for write durability & " +
          "visibility. request=" + req);
    }
  }

  /**
   * STRICT maps to an immediate refresh and EVENTUAL_SEQUENTIAL to none; DEFAULT refreshes
   * immediately for synchronous callers and not for asynchronous ones.
   */
  private static WriteRequest.RefreshPolicy getElasticsearchRefreshArgValue(final PersistRequest<Datatype, TypedValue, TypedValue> req,
                                                                            final ExecutionMode executionMode) {
    WriteVisibilityLevel level = req.getWriteVisibility();

    switch (level) {
      case STRICT:
        return WriteRequest.RefreshPolicy.IMMEDIATE;
      case EVENTUAL_SEQUENTIAL:
        return WriteRequest.RefreshPolicy.NONE;
      case DEFAULT:
        // match the behavior of the persist and persistAsync caller methods, which execute in sync and async modes
        // respectively
        return executionMode == ExecutionMode.SYNCHRONOUS ? WriteRequest.RefreshPolicy.IMMEDIATE : WriteRequest.RefreshPolicy.NONE;
      default:
        // Reached only if a new visibility level is added without a case here.
        throw new IllegalStateException("Unhandled option: " + level);
    }
  }

  @SuppressWarnings("deprecation")
  @Override
  public PersistResult<TypedValue> persist(PersistRequest<Datatype, TypedValue, TypedValue> req) {
    long startTimeNs = System.nanoTime();
    boolean requestSucceeded = true;

    try {
      Future<PersistResult<TypedValue>> future = persistAsync(
              ExecutionMode.SYNCHRONOUS,
              req,
              ImmutableList.of());
      return Uninterruptibles.getUninterruptibly(future);
    } catch (ExecutionException e) {
      requestSucceeded = false;
      // Unwraps the ExecutionException so callers get the PersistException thrown by the lazy
      // transform rather than a wrapper.
      throw Throwables.propagate(e.getCause());
    } catch (Exception e) {
      requestSucceeded = false;
      throw Throwables.propagate(e);
    } finally {
      if (requestSucceeded) {
        PERSIST_SUCCESS_DURATION.labels(indexAlias).observe(getElapsedSeconds(startTimeNs));
      } else {
        PERSIST_FAILURE_DURATION.labels(indexAlias).observe(getElapsedSeconds(startTimeNs));
      }

      if (LOG_TIMING.isInfoEnabled()) {
        // Mod counts are computed only when timing logging is on, so the extra pass over the mods
        // costs nothing otherwise.
        Map<Long, ModCounts> modCountsByType = calculateModCounts(req.getMods());
        logInfo(startTimeNs, "Write", modCountsByType.toString());
      }
    }
  }

  @SuppressWarnings("deprecation")
  @Override
  public ListenableFuture<PersistResult<TypedValue>> persistAsync(PersistRequest<Datatype, TypedValue, TypedValue> req) {
    long startTimeNs = System.nanoTime();
    boolean requestSucceeded = true;

    try {
      return persistAsync(
              ExecutionMode.ASYNCHRONOUS,
              req,
              ImmutableList.of(loggingListener));
    } catch (Exception e) {
      requestSucceeded = false;
      throw Throwables.propagate(e);
    } finally {
      if (requestSucceeded) {
        PERSIST_ASYNC_SUCCESS_DURATION.labels(indexAlias).observe(getElapsedSeconds(startTimeNs));
      } else {
        PERSIST_ASYNC_FAILURE_DURATION.labels(indexAlias).observe(getElapsedSeconds(startTimeNs));
      }

      if (LOG_TIMING.isInfoEnabled()) {
        Map<Long, ModCounts> modCountsByType = calculateModCounts(req.getMods());
        logInfo(startTimeNs, "Write Async", modCountsByType.toString());
      }
    }
  }

  @SuppressWarnings("unchecked")
  @Override
  public void streamingPersist(Iterable<? extends Mod<Datatype, TypedValue, TypedValue>> mods) {
    for (List<? extends Mod<Datatype, TypedValue, TypedValue>> batchOfMods : Iterables.partition(mods, 1000)) {
      PersistRequest<Datatype, TypedValue, TypedValue> req = CdtPersistRequest.builder().mods(batchOfMods).build();
      // A failing batch throws and stops the loop; batches already sent stay written.
      persist(req);
    }
  }

  /**
   * Validates and prepares every mod, builds one bulk request in mod order, sends it
   * asynchronously and returns a future that converts the response when read.
   */
  private final ListenableFuture<PersistResult<TypedValue>> persistAsync(ExecutionMode callerExecutionMode,
                                                                         final PersistRequest<Datatype, TypedValue, TypedValue> preq,
                                                                         final List<ActionListener<BulkResponse>> listeners) {
    final PersistResult.Builder<TypedValue> resultBuilder = PersistResult.builder();
    RestHighLevelClient client = getClient();

    ImmutableList<? extends Mod<Datatype, TypedValue, TypedValue>> mods = preq.getMods();

    // Null when the request has no deletes; otherwise one value per ModDelete in mod order,
    // consumed by the counter below.
    List<TypedValue> deletedTvs = prepareToPersist(mods, client);
    int deletedTvsIdx = 0; //Should correspond to the ModDeletes

    validatePersistRequestOptions(preq);
    // The refresh policy is chosen from the request visibility and the public entry point, which
    // passes SYNCHRONOUS or ASYNCHRONOUS.
    WriteRequest.RefreshPolicy refreshPolicy = getElasticsearchRefreshArgValue(preq, callerExecutionMode);

    BulkRequest bulkRequest = new BulkRequest()
        .waitForActiveShards(ActiveShardCount.DEFAULT)
        .setRefreshPolicy(refreshPolicy);

    for (Mod<Datatype, TypedValue, TypedValue> m : mods) {
      try {
        if (m instanceof ModUpsert) {
          @SuppressWarnings("unchecked")
          ModUpsert<Datatype, TypedValue, TypedValue> mod = (ModUpsert) m;

          IndexRequest req = createIndexRequest(mod, client);

          bulkRequest.add(req);
          // Result values follow mod order: the upserted value for an upsert and the fetched
          // previous value for a delete.
          resultBuilder.value(mod.getValue());
        } else if (m instanceof ModDelete) {
          @SuppressWarnings("unchecked")
          ModDelete<Datatype, TypedValue, TypedValue> mod = (ModDelete) m;

          DeleteRequest req = createDeleteRequest(mod);

          bulkRequest.add(req);
          // The counter only advances on deletes, which keeps it aligned with the order in which
          // prepareToPersist fetched them.
          resultBuilder.value(deletedTvs.get(deletedTvsIdx++));
        } else {
          throw new UnsupportedOperationException("Mod type not supported: " + m);
        }
      } catch (Exception e) {
        // createPersistException throws itself, so the PersistException it builds propagates with
        // every mod listed as unexecuted.
        throw createPersistException("Could not prepare request for mod. Root cause: " + Throwables.getRootCause(e)
                .getMessage(), m, mods, e);
      }
    }

    // Bridges the client callback to a future that the lazy transform below reads.
    final SettableFuture<BulkResponse> future = SettableFuture.create();

    client.bulkAsync(bulkRequest, RequestOptions.DEFAULT, new ActionListener<BulkResponse>() {
      @Override
      public void onResponse(BulkResponse bulkItemResponses) {
        // The future is completed before the listeners run, so a slow listener does not delay
        // waiting callers.
        future.set(bulkItemResponses);
        listeners.forEach(listener -> listener.onResponse(bulkItemResponses));
      }

      @Override
      public void onFailure(Exception e) {
        future.setException(e);
        listeners.forEach(listener -> listener.onFailure(e));
      }
    });

    // Convert the bulk response to a PersistResult lazily
    return new ListenableFutureWithLazyTransform<BulkResponse, PersistResult<TypedValue>>() {

      @Override
      protected ListenableFuture<BulkResponse> delegate() {
        return future;
      }

      /** Transform the {@code BulkResponse} to a {@code PersistResult}. */
      @Override
      protected PersistResult<TypedValue> transform(BulkResponse bulkResponse) {
        // Without item failures, the values collected while building the request become the
        // result.
        if (!bulkResponse.hasFailures()) {
          PersistResult<TypedValue> results = resultBuilder.build();

          if (LOG_WRITES.isDebugEnabled()) {
            LOG_WRITES.debug("All data for request " + preq + "  was persisted successfully");
          }

          return results;
        }

        // Each mod added exactly one bulk item in the same order, so item i answers mod i.
        BulkItemResponse[] responses = bulkResponse.getItems();

        List<FailedMod> failedMods = Lists.newArrayList();
        List<Mod> successfulMods = Lists.newArrayList();
        int i = 0;
        for (Mod<Datatype, TypedValue, TypedValue> mod : mods) {
          BulkItemResponse response = responses[i];
          if (response.isFailed()) {
            RestStatus status = response.getFailure().getStatus();
            // A status such as 409 becomes the string "409"; a missing status leaves the code
            // null.
            String errorCode = status == null ? null : status.getStatus() + "";
            failedMods.add(new FailedMod(mod, errorCode, response.getFailureMessage()));
          } else {
            successfulMods.add(mod);
          }

          i++;
        }

        if (LOG_WRITES.isDebugEnabled()) {
          LOG_WRITES.debug("Failed to persist the following mods for " + preq + ": " + failedMods);
        }

        // Partial failure lists failed and successful mods but never unexecuted ones, since the
        // bulk request reached the server.
        throw new PersistException(failedMods, ImmutableList.of(), successfulMods);
      }

      /** Transform an exception to a {@code PersistResult}. */
      @Override
      protected PersistResult<TypedValue> transformException(ExecutionException e) {
        // A failure of the whole request reports every mod as unexecuted, with the client
        // exception as cause.
        throw new PersistException(ImmutableList.<FailedMod>of(), ImmutableList.copyOf(mods), ImmutableList.<Mod>of(), e.getCause());
      }
    };
  }

  /**
   * Checks that every upserted value's type and every delete's type are registered, and fetches
   * the current documents for all deletes in one multi-get.
   */
  private List<TypedValue> prepareToPersist(Iterable<? extends Mod<Datatype, TypedValue, TypedValue>> mods,
                                            RestHighLevelClient client) {
    MultiGetRequest multiGetRequest = null;
    List<ModDelete<Datatype, TypedValue, TypedValue>> modDeletes = null;
    for (Mod<Datatype, TypedValue, TypedValue> m : mods) {
      if (m instanceof ModUpsert) {
        @SuppressWarnings("unchecked")
        ModUpsert<Datatype, TypedValue, TypedValue> mod = (ModUpsert) m;
        TypedValue tv = mod.getValue();
        Long typeId = tv.getInstanceType();

        Datatype dt;
        try {
          // Two checks are needed: the type id must be known to the type provider and the type
          // must have persistence metadata.
          dt = dtProvider.getType(typeId);
        } catch (InvalidTypeException e) {
          throw createPersistException("Datatype must be registered: id=" + typeId, m, mods, e);
        }

        if (!mdProvider.contains(dt)) {
          throw createPersistException("Datatype must be registered: " + Datatypes.asString(dt), m, mods);
        }
      } else if (m instanceof ModDelete) {
        // The multi-get and its list are created only when the first delete appears, which is why
        // the method can return null.
        if (multiGetRequest == null) {
          multiGetRequest = new MultiGetRequest();
          modDeletes = Lists.newArrayList();
        }

        @SuppressWarnings("unchecked")
        ModDelete<Datatype, TypedValue, TypedValue> mod = (ModDelete) m;

        Datatype dt = mod.getFrom();
        if (!mdProvider.contains(dt)) {
          throw createPersistException("Datatype must be registered: " + Datatypes.asString(dt), m, mods);
        }

        String id = EsIdentifiers.convertIdToString(mod.getId(), dtProvider);
        // Items are added in mod order, so the responses below can be matched to deletes by
        // position.
        multiGetRequest.add(new MultiGetRequest.Item(indexName, id));
        modDeletes.add(mod);
      }
    }

    if (multiGetRequest == null) {
      // Null tells the caller there are no deletes; it is read only in the delete branch.
      return null;
    }

    try {
      MultiGetResponse multiGetResponse = client.mget(multiGetRequest, RequestOptions.DEFAULT);
      MultiGetItemResponse[] responses = multiGetResponse.getResponses();
      List<TypedValue> deletedTvs = Lists.newArrayListWithExpectedSize(responses.length);

      int modDeletesIdx = 0;
      for (MultiGetItemResponse response : responses) {
        ModDelete<Datatype, TypedValue, TypedValue> mod = modDeletes.get(modDeletesIdx++);
        Datatype from = mod.getFrom();
        Long typeId = from.getId();
        // A failed item has no response
        Map<String, Object> json = response.isFailed() ? null : response.getResponse().getSource();

        TypedValue tv;
        if (response.isFailed()) {
          MultiGetResponse.Failure failure = response.getFailure();
          LOG.warn("Value to be deleted (" + asString(mod) + ") could not be retrieved. " +
              "Failure message: '" + failure.getMessage());
          // A failed fetch does not stop the persist; the result holds a value of the delete's
          // type with null content.
          tv = new TypedValue(typeId, null);
        } else if (json == null) {
          LOG.warn("Value to be deleted (" + asString(mod) + ") could not be retrieved.");
          tv = new TypedValue(typeId, null);
        } else {
          // Time rounding is off so stored timestamps are read back without losing precision.
          JsonContext jsonContext = (new JsonContext(dtProvider)).noTimeRounding();
          tv = fromJsonMap(from, json, jsonContext);
        }

        deletedTvs.add(tv);
      }
      return deletedTvs;
    } catch (IOException e) {
      LOG.error("Failed to execute Multi-Get: ", e);
      throw new IllegalStateException("Failed to execute Multi-Get: ", e);
    }
  }

  /**
   * Converts the value to JSON, stamps the write time and type key, derives the document id from
   * persistence metadata, serializes into a presized buffer and applies external versioning when
   * the type is versioned.
   */
  private IndexRequest createIndexRequest(ModUpsert<Datatype, TypedValue, TypedValue> mod,
                                          RestHighLevelClient client) {
    TypedValue tv = mod.getValue();
    Long typeId = tv.getInstanceType();
    Datatype dt = dtProvider.getType(typeId);
    Map<String, Object> json = toJsonForPersistence(tv);
    // Stored as a string of the current milliseconds; the TTL cleanup range query compares against
    // it.
    json.put("_ts", Long.toString(System.currentTimeMillis()));
    // The type key lets several record types share one index and lets TTL cleanup target a single
    // type.
    json.put("_t", SchemaGenerator.getTypeKey(dt));

    if (LOG_WRITES.isDebugEnabled()) {
      LOG_WRITES.debug("Index request [mod=" + mod + ", JSON=" + json);
    }

    String id = EsIdentifiers.getIdFromCdtAsString(dt, tv, dtProvider, mdProvider);
    IndexRequest indexRequest = new IndexRequest(indexName).id(id);

    // Buffer size is the 90th percentile of earlier request sizes, never below 250 bytes: a p90 of
    // 1834.2 gives 1835, and a new type with no samples gives 250.
    int expectedSize = Math.max(250, (int) Math.ceil(snapshotCache.getUnchecked(dt).getValue(.9)));
    try {
      indexRequest.source(new XContentBuilder(JsonXContent.jsonXContent, new BytesStreamOutput(expectedSize)).map(json));
    } catch (IOException e) {
      throw Throwables.propagate(e);
    }

    PersistenceMetadata md = mdProvider.get(dt);
    if (md.isVersioned()) {
      // The version must sit in the JSON as a Long because the cast does not convert other number
      // types.
      Long version = (Long) json.get(md.getVersionPropertyName());
      if (version == null) {
        throw new IllegalArgumentException("Version property cannot be null [dt=" + dt + ", persistenceMd="
            + md + ", JSON=" + json + "]");
      }

      // With external versioning the server accepts a write only when this version is higher than
      // the stored one.
      indexRequest.versionType(VersionType.EXTERNAL).version(version);
    }

    // Records the real serialized size, which reaches the presizing only after the cached snapshot
    // expires.
    indexRequestSizes.get(dt.getId()).update(indexRequest.source().length());

    return indexRequest;
  }

  private Map<String, Object> toJsonForPersistence(TypedValue tv) {
    // The same no-rounding context as reading deleted values, so writes and reads treat timestamps
    // alike.
    JsonContext jsonContext = (new JsonContext(dtProvider)).noTimeRounding();
    Map<String, Object> json = (Map) JsonConverter.toJsonObject(tv, jsonContext);
    cleanJsonForPersistence(json);
    return json;
  }

  /**
   * Removes the type hint and turns empty strings into null at this level and in every nested map;
   * values inside lists are not visited. For example {"a":"","b":{"c":""}} becomes
   * {"a":null,"b":{"c":null}}.
   */
  @SuppressWarnings("unchecked")
  private void cleanJsonForPersistence(Map<String, Object> json) {
    //Remove type hint
    json.remove("#t");
    //Recursively assign null to fields which are empty ("")
    for (Map.Entry<String, Object> e : json.entrySet()) {
      String key = e.getKey();
      Object value = e.getValue();

      if ("".equals(value)) {
        // Replacing the value of an existing key is not a structural change, so the iteration
        // continues.
        json.put(key, null);
      } else if (value instanceof Map) {
        Map<String, Object> field = (Map<String, Object>) value;
        cleanJsonForPersistence(field);
      }
    }
  }

  private DeleteRequest createDeleteRequest(ModDelete<Datatype, TypedValue, TypedValue> mod) {
    String id = EsIdentifiers.convertIdToString(mod.getId(), dtProvider);
    // Uses the same id conversion as the multi-get, so a delete targets the document whose value
    // was fetched.
    return new DeleteRequest(indexName, id);
  }

  private PersistException createPersistException(String exceptionMessage,
                                                  Mod<Datatype, TypedValue, TypedValue> errorMod,
                                                  Iterable<? extends Mod<Datatype, TypedValue, TypedValue>> allMods) {
    return createPersistException(exceptionMessage, errorMod, allMods, null);
  }

  private PersistException createPersistException(String exceptionMessage,
                                                  Mod<Datatype, TypedValue, TypedValue> errorMod,
                                                  Iterable<? extends Mod<Datatype, TypedValue, TypedValue>> allMods,
                                                  Throwable cause) {

    // No error code is available because the failure happened before contacting the server.
    FailedMod fm = new FailedMod(errorMod, null, exceptionMessage);
    List<FailedMod> failedMods = Lists.newArrayList(fm);
    // Every mod of the request, including the failing one, is reported as unexecuted, since
    // nothing was sent.
    List<Mod> unexecutedMods = Lists.newArrayList(allMods);
    throw new PersistException(failedMods, unexecutedMods, ImmutableList.<Mod>of(), cause);
  }

  @Override
  @SuppressWarnings("deprecation")
  public QueryResult<TypedValue> query(QueryRequest<Datatype, TypedValue> genericRequest) {
    // Only CdtQueryRequest is accepted; any other implementation fails with ClassCastException.
    CdtQueryRequest request = (CdtQueryRequest) genericRequest;
    Long startTimeNs = System.nanoTime();
    boolean requestSucceeded = true;

    try {
      SearchResponse response = executeQuery(request);
      // The response is turned into typed values using the same providers that defined the
      // mapping.
      return EsToQueryResultBridge.convert(dtProvider, mdProvider, request, response);
    } catch (Exception e) {
      requestSucceeded = false;
      // Rethrown unchanged after the failure flag is set, so the finally block records the failure
      // histogram.
      throw e;
    } finally {
      if (requestSucceeded) {
        QUERY_SUCCESS_DURATION.labels(indexAlias).observe(getElapsedSeconds(startTimeNs));
      } else {
        QUERY_FAILURE_DURATION.labels(indexAlias).observe(getElapsedSeconds(startTimeNs));
      }

      if (LOG_TIMING.isInfoEnabled()) {
        CdtQuery query = request.getQuery();
        Datatype from = request.getFrom();
        logInfo(startTimeNs, "Query", "Datatype: " + Datatypes.asString(from) + ", " + "Query: " + query.toString());
      }
    }
  }

  /**
   * Builds the search from the request and, for a negative batch size, first counts matching hits
   * to size the real search.
   */
  private SearchResponse executeQuery(CdtQueryRequest request) {
    if (LOG_QUERIES.isDebugEnabled()) {
      LOG_QUERIES.debug("Query from Talsatra: " + request);
    }

    QueryToEsJsonBridge bridge = new QueryToEsJsonBridge(getClient(), indexName, dtProvider, mdProvider);
    SearchRequest searchRequest = bridge.convertToSearchRequest(request);

    if (LOG_QUERIES.isDebugEnabled()) {
      LOG_QUERIES.debug("Elastic SearchRequest: " + searchRequest);
    }

    SearchSourceBuilder sourceBuilder = searchRequest.source();

    // A negative batch size means unlimited, which the server cannot take directly as a size.
    boolean unlimitedBatchSize = request.getQuery().getPagingInfo().getBatchSize() < 0;
    //With an unlimited batch size, the total count is queried first to size the actual query.
    if (unlimitedBatchSize) {
      // Size 0 returns only the total hit count, which is cheap.
      sourceBuilder.size(0);
      LOG.debug("Retrieving query total count...");

      SearchResponse searchCountResponse = executeQuery0(request, searchRequest);
      // The total is cast to int, which is enough since the size below is bounded by the index
      // result window.
      int count = (int) searchCountResponse.getHits().getTotalHits().value;

      if (LOG.isDebugEnabled()) {
        LOG.debug("Total count: " + count);
      }

      //Should simply return response by count query because this is empty anyway.
      if (searchCountResponse.getHits().getTotalHits().value == 0) {
        // With zero hits the count response already is the empty answer, saving a second call.
        return searchCountResponse;
      }

      // A count of 4200 gives size 5200; a size above the index's max result window setting is
      // rejected by the server.
      sourceBuilder.size(count + 1000); //Add buffer size for documents indexed in the meantime.
      searchRequest.searchType(QueryToEsJsonBridge.SEARCH_TYPE);
    }

    // Asks for document versions in the hits, which the result conversion can read.
    sourceBuilder.version(true);
    searchRequest.source(sourceBuilder);

    SearchResponse r = executeQuery0(request, searchRequest);

    if (LOG_QUERIES.isDebugEnabled()) {
      LOG_QUERIES.debug("Elastic SearchResponse: " + r);
    }

    SearchHit[] hits = r.getHits().getHits();
    long totalHits = r.getHits().getTotalHits().value;

    // Even with the buffer, more documents may have arrived between the two searches; they are
    // logged, not fetched.
    if (unlimitedBatchSize && totalHits > hits.length) {
      LOG.warn("Query with unlimited batch size did not retrieve all results [" + queryDetails(request, searchRequest, r, true) + "]");
    }

    return r;
  }

  /**
   * A data limit other than unlimited installs a response consumer capped at that many bytes;
   * otherwise the default options are used.
   */
  private RequestOptions getRequestOptions(QueryOptions queryOptions) {
    long queryResponseLimitInBytes = queryOptions.getDataLimitInBytes();

    if (queryResponseLimitInBytes != QueryOptions.DATA_LIMIT_UNLIMITED) {
      RequestOptions.Builder requestOptionsBuilder = RequestOptions.DEFAULT.toBuilder();

      // Limit the response size with a content length response consumer
      requestOptionsBuilder.setHttpAsyncResponseConsumerFactory(
              () -> new ContentLengthResponseConsumer((int)queryResponseLimitInBytes));

      return requestOptionsBuilder.build();
    }
    return RequestOptions.DEFAULT;
  }

  /**
   * Runs one search and turns transport failures, timeouts and shard failures into QueryException
   * carrying the request details.
   */
  private SearchResponse executeQuery0(CdtQueryRequest request,
                                       SearchRequest searchRequest) {
    QueryOptions queryOptions = request.getQuery().getOptions();
    SearchResponse r;

    try {
      r = getClient().search(searchRequest, getRequestOptions(queryOptions));
    } catch (RuntimeException | IOException e) {
      String msg = "Query failed [" + queryDetails(request, searchRequest) + "]";
      // IOException and runtime client errors alike become QueryException, so callers handle one
      // exception type.
      throw new QueryException(request, msg, e);
    }

    //A timed out query or any failed shard fails the whole query; partial results are not returned.
    if (r.isTimedOut()) {
      String msg = "Query timed out [" + queryDetails(request, searchRequest, r, false) + "]";
      throw new QueryException(request, msg);
    } else if (r.getFailedShards() > 0) {
      String msg
          = "Query failed"
          + " [failedShards=" + r.getFailedShards()
          + ", successfulShards=" + r.getSuccessfulShards()
          + ", shardFailures " + Joiner.on(", ").join(r.getShardFailures())
          + ", " + queryDetails(request, searchRequest, r, false) + "]";
      throw new QueryException(request, msg);
    }

    return r;
  }

  /**
   * Puts the type hint back that cleanJsonForPersistence removed, so the converter knows which
   * type to build; the passed map is changed.
   */
  private TypedValue fromJsonMap(Datatype dt, Map<String, Object> json, JsonContext jsonContext) {
    json.put("#t", dt.getQualifiedName().toString());
    return JsonConverter.fromJsonObject(json, jsonContext);
  }

  /**
   * Adds hit counts only when asked, which the unlimited-batch warning uses; the other callers
   * omit them.
   */
  private static String queryDetails(CdtQueryRequest request, SearchRequest searchRequest, SearchResponse response,
                                     boolean includeHitCounts) {
    StringBuilder sb = new StringBuilder(200);
    if (includeHitCounts) {
      SearchHits searchHits = response.getHits();
      sb.append("hits=").append(searchHits.getHits().length);
      sb.append(", totalHits=").append(searchHits.getTotalHits()).append(", ");
    }
    sb.append("elapsedMs=").append(response.getTook().getMillis());
    sb.append(", ").append(queryDetails(request, searchRequest));
    return sb.toString();
  }

  private static String queryDetails(CdtQueryRequest request, SearchRequest searchRequest) {
    StringBuilder sb = new StringBuilder(200);
    sb.append("request=").append(request);
    sb.append(", ES SearchRequest=").append(searchRequest);
    return sb.toString();
  }

  /**
   * Empties the index while keeping its mapping: reads the mapping, deletes and recreates the same
   * concrete index with the alias, then puts the mapping back.
   */
  @Override
  public void deleteData() {
    long startTimeNs = System.nanoTime();
    // Starts false and becomes true only on the success paths, so any exception records the
    // failure histogram.
    boolean requestSucceeded = false;

    Map<String, Object> mapping = null;
    try {
      RestHighLevelClient client = getClient();
      boolean exists = IndexManager.exists(client, indexName);
      if (!exists) {
        // A missing index is simply created; there is no mapping to restore.
        IndexManager.create(client, indexName, Optional.of(indexAlias), indexSettings);
        requestSucceeded = true;
        return;
      }

      mapping = MappingManager.getMapping(client, indexName);

      IndexManager.delete(client, indexName);
      IndexManager.create(client, indexName, Optional.of(indexAlias), indexSettings);

      MappingManager.put(client, indexName, mapping);
      requestSucceeded = true;
    } finally {
      if (requestSucceeded) {
        DELETE_SUCCESS_DURATION.labels(indexAlias).observe(getElapsedSeconds(startTimeNs));
      } else {
        DELETE_FAILURE_DURATION.labels(indexAlias).observe(getElapsedSeconds(startTimeNs));
      }

      if (LOG_TIMING.isInfoEnabled()) {
        // The message lists only the mapping's top-level keys, or null if the index was missing or
        // the read failed.
        String msg = (mapping == null) ? null : mapping.keySet().toString();
        logInfo(startTimeNs, "Delete data", "Recreated schema: " + msg);
      }
    }
  }

  @SuppressWarnings("SameParameterValue")
  @Override
  public void deleteData(Set<Datatype> targetTypes) {
    long startTimeNs = System.nanoTime();
    boolean requestSucceeded = false;
    try {
      QueryToEsJsonBridge bridge = new QueryToEsJsonBridge(getClient(), indexName, dtProvider, mdProvider);
      DeleteByQueryRequest deleteByQueryRequest = bridge.convertToDeleteByQueryRequest(targetTypes);
      getClient().deleteByQuery(deleteByQueryRequest, RequestOptions.DEFAULT);
      //Refresh the index so the deleted data is no longer visible.
      getClient().indices().refresh(new RefreshRequest(indexName), RequestOptions.DEFAULT);
      requestSucceeded = true;
    } catch (IOException e) {
      // An IOException from either the delete or the refresh is reported under the refresh
      // message.
      throw new IllegalStateException("Failed to refresh index [" + indexName + "]", e);
    } finally {
      if (requestSucceeded) {
        DELETE_SUCCESS_DURATION.labels(indexAlias).observe(getElapsedSeconds(startTimeNs));
      } else {
        DELETE_FAILURE_DURATION.labels(indexAlias).observe(getElapsedSeconds(startTimeNs));
      }

      if (LOG_TIMING.isInfoEnabled()) {
        logInfo(startTimeNs, "Delete data for types", "targetTypes=" + targetTypes);
      }
    }
  }

  @Override
  public void deleteDataByCriteria(Datatype targetType, Criteria<TypedValue> criteria) {
    long startTimeNs = System.nanoTime();
    boolean requestSucceeded = false;
    try {
      QueryToEsJsonBridge bridge = new QueryToEsJsonBridge(getClient(), indexName, dtProvider, mdProvider);
      DeleteByQueryRequest deleteByQueryRequest = bridge.convertToDeleteByQueryRequest(targetType, (CdtCriteria) criteria);
      getClient().deleteByQuery(deleteByQueryRequest, RequestOptions.DEFAULT);
      //Refresh the index so the deleted data is no longer visible.
      getClient().indices().refresh(new RefreshRequest(indexName), RequestOptions.DEFAULT);
      requestSucceeded = true;
    } catch (IOException e) {
      throw new IllegalStateException("Failed to refresh index [" + indexName + "]", e);
    } finally {
      if (requestSucceeded) {
        DELETE_SUCCESS_DURATION.labels(indexAlias).observe(getElapsedSeconds(startTimeNs));
      } else {
        DELETE_FAILURE_DURATION.labels(indexAlias).observe(getElapsedSeconds(startTimeNs));
      }

      if (LOG_TIMING.isInfoEnabled()) {
        logInfo(startTimeNs, "Delete data by criteria", "targetType=" + targetType + ", criteria=" + criteria);
      }
    }
  }

  @Override
  public long count() {
    // Counts every document in the concrete index across all types.
    if (LOG.isTraceEnabled()) {
      LOG.trace("Requesting count on [" + indexName + "]");
    }

    RestHighLevelClient client = getClient();

    // Tracking total hits makes the count exact even above the server's default tracking limit.
    SearchSourceBuilder sourceBuilder = new SearchSourceBuilder().trackTotalHits(true).size(0);
    SearchRequest searchRequest = new SearchRequest(indexName).source(sourceBuilder);
    try {
      long count = client.search(searchRequest, RequestOptions.DEFAULT).getHits().getTotalHits().value;
      if (LOG.isTraceEnabled()) {
        LOG.trace("Count response: [" + count + "] on [" + indexName + "]");
      }

      return count;
    } catch (IOException e) {
      // The IOException is not attached as cause, so only the index name reaches the caller.
      throw new IllegalStateException("Failed to get count on index [" + indexName + "]");
    }
  }

  @Override
  public void close() {
    LOG.info("Closing " + this);
    if (ttlCleanupExecutor != null) {
      Executors2.shutdownAndAwait(ttlCleanupExecutor, 5, TimeUnit.SECONDS);
    }

    if (reindexExecutor != null) {
      Executors2.shutdownAndAwait(reindexExecutor, 5, TimeUnit.SECONDS);
    }
  }

  /**
   * Builds a log description of a delete from the current concrete index, type key and raw id.
   */
  private String asString(ModDelete<Datatype, TypedValue, TypedValue> mod) {
    Datatype dt = mod.getFrom();
    String typeKey = SchemaGenerator.getTypeKey(dt);
    Object id = mod.getId() == null ? null : mod.getId().getValue();
    return "[index=" + indexName + ", ES type=" + typeKey + ", id=" + id + ", dt=" + Datatypes.asString(dt) + "]";
  }

  /**
   * Writes "threadId,operation,ms,\"details\"", for example 42,Write,17,"{...}", omitting the
   * quoted part when details is null.
   */
  private void logInfo(long startTimeNs, String operationType, String details) {
    long responseTimeNs = System.nanoTime() - startTimeNs;
    long durationInMs = TimeUnit.MILLISECONDS.convert(responseTimeNs, TimeUnit.NANOSECONDS);
    Thread thread = Thread.currentThread();
    String m = thread.getId() + "," + operationType + "," + durationInMs + ",";
    if (details != null) {
      m = m.concat("\"" + details + "\"");
    }

    LOG_TIMING.info(m);
  }

  /**
   * Converts a nanoTime start into fractional seconds for the histograms; 1.5e9 ns gives 1.5.
   */
  private static double getElapsedSeconds(long sinceNs) {
    return (System.nanoTime() - sinceNs) / 1_000_000_000D;
  }

  /**
   * Counts upserts and deletes per type id, keeping first-seen order; upserts are keyed by the
   * value's instance type and deletes by the type's typeof.
   */
  private static Map<Long, ModCounts> calculateModCounts(Iterable<? extends Mod<Datatype, TypedValue, TypedValue>> mods) {
    Map<Long, ModCounts> modCountsByType = Maps.newLinkedHashMap();
    for (Mod<Datatype, TypedValue, TypedValue> m : mods) {
      if (m instanceof ModUpsert) {
        @SuppressWarnings("unchecked")
        ModUpsert<Datatype, TypedValue, TypedValue> mod = (ModUpsert) m;
        Long type = mod.getValue().getInstanceType();

        if (!modCountsByType.containsKey(type)) {
          modCountsByType.put(type, new ModCounts());
        }

        modCountsByType.get(type).incrementUpserts();
      } else if (m instanceof ModDelete) {
        @SuppressWarnings("unchecked")
        ModDelete<Datatype, TypedValue, TypedValue> mod = (ModDelete) m;
        Long type = mod.getFrom().getTypeof();

        if (!modCountsByType.containsKey(type)) {
          modCountsByType.put(type, new ModCounts());
        }

        modCountsByType.get(type).incrementDeletes();
      }
    }

    return modCountsByType;
  }

  /**
   * Mutable per-type counter used only for the timing log line; its toString forms that line's
   * detail text.
   */
  private static class ModCounts {
    @SuppressWarnings("checkstyle:membername")
    public int numUpserts;

    @SuppressWarnings("checkstyle:membername")
    public int numDeletes;

    public ModCounts() {
    }

    public void incrementUpserts() {
      this.numUpserts++;
    }

    public void incrementDeletes() {
      this.numDeletes++;
    }

    @Override
    public String toString() {
      return "[numUpserts=" + numUpserts + ", numDeletes=" + numDeletes + "]";
    }
  }

  @Override
  public String toString() {
    // Shows the concrete index name, which reveals where requests go after a reindex.
    return MoreObjects.toStringHelper(CdtRepoEsImpl.class)
        .add("index", indexName)
        .toString();
  }

  @VisibleForTesting
  public void deleteIndex() {
    IndexManager.delete(getClient(), indexName);
    Preconditions.checkState(!IndexManager.exists(getClient(), indexName));
  }

  @VisibleForTesting
  public void createIndex() {
    IndexManager.create(getClient(), indexName, Optional.of(indexAlias), indexSettings);
    Preconditions.checkState(IndexManager.exists(getClient(), indexName));
  }

  @VisibleForTesting
  public void reCreateIndex() {
    // Delete must precede create because both use the same concrete name.
    deleteIndex();
    createIndex();
  }

  @VisibleForTesting
  public String getConcreteIndex() {
    return indexName;
  }
}
