// Starts the real Elasticsearch 7.17.29 server from Maven Central in-process; it replaces nothing.
package com.talsatra.dl.esnode;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.core.internal.io.IOUtils;
import org.elasticsearch.http.HttpServerTransport;
import org.elasticsearch.node.InternalSettingsPreparer;
import org.elasticsearch.node.Node;
import org.elasticsearch.node.NodeValidationException;
import org.elasticsearch.reindex.ReindexPlugin;
import org.elasticsearch.transport.Netty4Plugin;
import org.elasticsearch.transport.TransportService;

/**
 * Starts the real Elasticsearch 7.17 server (org.elasticsearch:elasticsearch from Maven Central) in this JVM, with
 * the transport-netty4 and reindex plugins from the classpath; it replaces nothing. A single node bound to 127.0.0.1
 * with its home in a temporary directory that {@link #close()} deletes. Analyzers from the analysis-common module
 * (e.g. the {@code pattern} type) are not available.
 */
public class EsNode extends Node {

    private final Path home;

    private EsNode(Settings settings, Path home) {
        super(InternalSettingsPreparer.prepareEnvironment(settings, Collections.emptyMap(), null, () -> "es-node"),
                Arrays.asList(Netty4Plugin.class, ReindexPlugin.class), true);
        this.home = home;
    }

    /**
     * Starts a node whose HTTP server listens on {@code httpPort} and whose transport listens on
     * {@code transportPort}; 0 for either picks a free port (see {@link #httpPort()}, {@link #transportPort()}).
     */
    public static EsNode start(int httpPort, int transportPort) throws IOException, NodeValidationException {
        Path home = Files.createTempDirectory("es-node");
        Settings settings = Settings.builder()
                .put("path.home", home.toString())
                .put("cluster.name", "es-node")
                .put("node.name", "es-node")
                .put("network.host", "127.0.0.1")
                .put("http.port", httpPort)
                .put("transport.port", transportPort)
                .put("discovery.type", "single-node")
                .put("cluster.routing.allocation.disk.threshold_enabled", false)
                .build();
        EsNode node = new EsNode(settings, home);
        node.start();
        return node;
    }

    /** Starts a node on {@code httpPort} with a free transport port. */
    public static EsNode start(int httpPort) throws IOException, NodeValidationException {
        return start(httpPort, 0);
    }

    public int httpPort() {
        return injector().getInstance(HttpServerTransport.class).boundAddress().publishAddress().getPort();
    }

    public int transportPort() {
        return injector().getInstance(TransportService.class).boundAddress().publishAddress().getPort();
    }

    /** Stops the node and deletes its home directory. */
    @Override
    public synchronized void close() throws IOException {
        super.close();
        try {
            awaitClose(30, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        IOUtils.rm(home);
    }

    /** Runs a node until the process is killed; args: HTTP port [transport port]. */
    public static void main(String[] args) throws Exception {
        EsNode node = start(Integer.parseInt(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                node.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }));
        System.out.println("Elasticsearch on 127.0.0.1 http " + node.httpPort() + " transport " + node.transportPort());
        Thread.currentThread().join();
    }
}
