/*
 * Collects Elasticsearch setting keys as String constants. Each key is taken from the library's
 * own setting definition through getKey() when the class initializes, so the rest of the module
 * can put and read settings without spelling out key strings. Because each value comes from the
 * linked Elasticsearch classes, a renamed key string follows automatically, and a removed
 * definition shows up here as a compile error rather than as a silently ignored setting.
 */
package com.talsatra.dl.repo.es;

import org.elasticsearch.client.transport.TransportClient;
import org.elasticsearch.cluster.ClusterName;
import org.elasticsearch.cluster.metadata.IndexMetadata;
import org.elasticsearch.cluster.routing.allocation.DiskThresholdSettings;
import org.elasticsearch.discovery.DiscoverySettings;
import org.elasticsearch.discovery.zen.FaultDetection;
import org.elasticsearch.discovery.zen.ZenDiscovery;
import org.elasticsearch.env.Environment;
import org.elasticsearch.env.NodeEnvironment;
import org.elasticsearch.index.IndexModule;
import org.elasticsearch.index.IndexSettings;
import org.elasticsearch.index.IndexingSlowLog;
import org.elasticsearch.index.SearchSlowLog;
import org.elasticsearch.node.Node;

/**
 * A list of settings ES recognized.
 * The keys are obtained from the ES setting definitions through Java method invocations.
 */
public class EsSettings {

    /**
     * Index-level keys cover shard and replica counts, automatic replica expansion, refresh
     * interval, the result window and terms count limits, and the store type. They belong in an
     * index's settings, not a node's.
     */
    public static final String INDEX_NUMBER_OF_SHARDS = IndexMetadata.INDEX_NUMBER_OF_SHARDS_SETTING.getKey();
    public static final String INDEX_NUMBER_OF_REPLICAS = IndexMetadata.INDEX_NUMBER_OF_REPLICAS_SETTING.getKey();
    public static final String INDEX_AUTO_EXPAND_REPLICAS = IndexMetadata.INDEX_AUTO_EXPAND_REPLICAS_SETTING.getKey();
    public static final String INDEX_REFRESH_INTERVAL = IndexSettings.INDEX_REFRESH_INTERVAL_SETTING.getKey();
    public static final String INDEX_MAX_RESULT_WINDOW = IndexSettings.MAX_RESULT_WINDOW_SETTING.getKey();
    public static final String INDEX_MAX_TERMS_COUNT = IndexSettings.MAX_TERMS_COUNT_SETTING.getKey();
    public static final String INDEX_STORE_TYPE = IndexModule.INDEX_STORE_TYPE_SETTING.getKey();

    /**
     * Per-index search slow log thresholds, split into the query and fetch phases, each at warn
     * and info level.
     */
    public static final String INDEX_SEARCH_SLOWLOG_THRESHOLD_QUERY_WARN = SearchSlowLog.INDEX_SEARCH_SLOWLOG_THRESHOLD_QUERY_WARN_SETTING.getKey();
    public static final String INDEX_SEARCH_SLOWLOG_THRESHOLD_QUERY_INFO = SearchSlowLog.INDEX_SEARCH_SLOWLOG_THRESHOLD_QUERY_INFO_SETTING.getKey();
    public static final String INDEX_SEARCH_SLOWLOG_THRESHOLD_FETCH_WARN = SearchSlowLog.INDEX_SEARCH_SLOWLOG_THRESHOLD_FETCH_WARN_SETTING.getKey();
    public static final String INDEX_SEARCH_SLOWLOG_THRESHOLD_FETCH_INFO = SearchSlowLog.INDEX_SEARCH_SLOWLOG_THRESHOLD_FETCH_INFO_SETTING.getKey();

    /**
     * Per-index indexing slow log thresholds at warn and info level.
     */
    public static final String INDEX_INDEXING_SLOWLOG_THRESHOLD_INDEX_WARN = IndexingSlowLog.INDEX_INDEXING_SLOWLOG_THRESHOLD_INDEX_WARN_SETTING.getKey();
    public static final String INDEX_INDEXING_SLOWLOG_THRESHOLD_INDEX_INFO = IndexingSlowLog.INDEX_INDEXING_SLOWLOG_THRESHOLD_INDEX_INFO_SETTING.getKey();

    public static final String INDEX_MAX_ANALYZED_OFFSET = IndexSettings.MAX_ANALYZED_OFFSET_SETTING.getKey();

    /**
     * Zen discovery timeouts for publishing cluster state, pinging during discovery, fault
     * detection pings, and waiting for the initial cluster state.
     */
    public static final String DISCOVERY_ZEN_PUBLISH_TIMEOUT = DiscoverySettings.PUBLISH_TIMEOUT_SETTING.getKey();
    public static final String DISCOVERY_ZEN_PING_TIMEOUT = ZenDiscovery.PING_TIMEOUT_SETTING.getKey();
    public static final String DISCOVERY_ZEN_FD_PING_TIMEOUT = FaultDetection.PING_TIMEOUT_SETTING.getKey();
    public static final String DISCOVERY_INITIAL_STATE_TIMEOUT = DiscoverySettings.INITIAL_STATE_TIMEOUT_SETTING.getKey();

    /**
     * Node and cluster keys for the logs path, cluster name, the disk threshold allocation switch,
     * node name, and how many nodes may share local storage.
     */
    public static final String PATH_LOGS = Environment.PATH_LOGS_SETTING.getKey();
    public static final String CLUSTER_NAME = ClusterName.CLUSTER_NAME_SETTING.getKey();
    public static final String CLUSTER_ROUTING_ALLOCATION_DISK_THRESHOLD_ENABLED = DiskThresholdSettings.CLUSTER_ROUTING_ALLOCATION_DISK_THRESHOLD_ENABLED_SETTING.getKey();
    public static final String NODE_NAME = Node.NODE_NAME_SETTING.getKey();
    public static final String NODE_MAX_LOCAL_STORAGE_NODES = NodeEnvironment.MAX_LOCAL_STORAGE_NODES_SETTING.getKey();

    /**
     * Keys read by the transport client: whether it sniffs the cluster for further nodes, its ping
     * timeout, and how often it samples the connected nodes.
     */
    public static final String CLIENT_TRANSPORT_SNIFF = TransportClient.CLIENT_TRANSPORT_SNIFF.getKey();
    public static final String CLIENT_TRANSPORT_PING_TIMEOUT = TransportClient.CLIENT_TRANSPORT_PING_TIMEOUT.getKey();
    public static final String CLIENT_TRANSPORT_NODES_SAMPLER_INTERVAL = TransportClient.CLIENT_TRANSPORT_NODES_SAMPLER_INTERVAL.getKey();
}
