package com.talsatra.dl.repo.es;

import com.talsatra.dl.esnode.EsNode;
import com.talsatra.dl.repo.es.client.ClientManager;
import com.talsatra.dl.repo.es.client.RestClientManager;
import com.google.common.collect.ImmutableSet;

import java.net.InetSocketAddress;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One embedded Elasticsearch node per test JVM, started on free ports at first use and closed by a shutdown hook.
 */
public final class EsTestNode {
  private static final AtomicInteger COUNTER = new AtomicInteger();
  private static EsNode node;
  private static ClientManager client;

  private EsTestNode() {
  }

  private static synchronized EsNode node() {
    if (node == null) {
      try {
        node = EsNode.start(0, 0);
      } catch (Exception e) {
        throw new IllegalStateException("Could not start Elasticsearch", e);
      }
      Runtime.getRuntime().addShutdownHook(new Thread(() -> {
        try {
          if (client != null) {
            client.close();
          }
          node.close();
        } catch (Exception e) {
          e.printStackTrace();
        }
      }));
    }
    return node;
  }

  public static int httpPort() {
    return node().httpPort();
  }

  public static int transportPort() {
    return node().transportPort();
  }

  public static InetSocketAddress httpAddress() {
    return new InetSocketAddress("127.0.0.1", httpPort());
  }

  /** A new connected client manager, as a caller builds one; the caller closes it. */
  public static ClientManager newClientManager() {
    return new RestClientManager(ImmutableSet.of(httpAddress()), null, false);
  }

  /** A client manager shared by the tests of this JVM, closed by the shutdown hook. */
  public static synchronized ClientManager clientManager() {
    if (client == null) {
      client = newClientManager();
    }
    return client;
  }

  /** A lowercase index name unique in this JVM, starting with {@code prefix}. */
  public static String uniqueIndex(String prefix) {
    return (prefix + "_" + COUNTER.incrementAndGet() + "_" + System.nanoTime()).toLowerCase(Locale.ROOT);
  }

  /** A repository builder on a unique index with 0 replicas, using the shared client. */
  public static CdtRepoEsImpl.Builder repoBuilder(String prefix) {
    return CdtRepoEsImpl.builder(uniqueIndex(prefix), clientManager(), 0);
  }

  public static CdtRepoEsImpl repo(String prefix) {
    return repoBuilder(prefix).initializeOnStart().build();
  }
}
