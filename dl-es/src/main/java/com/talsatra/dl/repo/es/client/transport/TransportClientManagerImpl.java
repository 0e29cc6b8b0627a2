package com.talsatra.dl.repo.es.client.transport;

import com.google.common.base.Preconditions;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.Set;

import org.apache.log4j.Logger;
import org.elasticsearch.client.transport.TransportClient;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.transport.TransportAddress;
import org.elasticsearch.transport.TransportException;
import org.elasticsearch.transport.client.PreBuiltTransportClient;

/**
 * This class is responsible for managing access to an Elasticsearch transport
 * client.
 * TransportClientProvider provides access to Client, so that usages of
 * this class can be agnostic of whether we're using a node client or a
 * transport client. It's also auto-closeable so that it can be hooked (closed)
 * in a try-with-resources block.
 */

public class TransportClientManagerImpl implements TransportClientManager {
  private static final Logger LOG = Logger.getLogger(TransportClientManagerImpl.class);

  private TransportClient client;

  public TransportClientManagerImpl(Settings settings, Set<InetSocketAddress> hosts) {
    // Null or empty hosts throw IllegalArgumentException, since a transport client with no
    // addresses could never connect.
    Preconditions.checkArgument(hosts != null && !hosts.isEmpty());
    // The failure listener only runs after construction, so this.client is already assigned when
    // the lambda reads it.
    this.client = new PreBuiltTransportClient(settings, Collections.emptyList(),
        (node, ex) -> {
          if (!(ex instanceof TransportException)) {
            LOG.warn("Unknown exception in the Elasticsearch TransportClientManager failure listener", ex);
            return;
          }

          InetAddress resolvedAddr;
          try {
            // Re-resolves the node's host name on every transport failure, so a DNS change is
            // picked up without restarting.
            resolvedAddr = InetAddress.getByName(node.getHostName());
          } catch (UnknownHostException e) {
            LOG.warn(String.format("TransportClientManager unable to reach the Elasticsearch node at %s",
                node.getHostName()), e);
            return;
          }

          // If we have resolved an IP which is no longer associated with the managed transport client, we
          // remove the older IP and readd the node at the newly resolved IP.
          if (!resolvedAddr.getHostAddress().equals(node.getHostAddress())) {
            LOG.info(String.format("Elasticsearch node IP has changed from %s to %s for %s. Updating the transport client to reflect the change",
                node.getHostAddress(), resolvedAddr.getHostAddress(), node.getHostName()));

            this.client.removeTransportAddress(node.getAddress());
            // Keeps the original port and only swaps the IP.
            this.client.addTransportAddress(new TransportAddress(resolvedAddr, node.getAddress().getPort()));
          }
        });

    for (InetSocketAddress addr : hosts) {
      // Addresses are added after the listener exists, so failures on the first connections are
      // handled too.
      this.client.addTransportAddress(new TransportAddress(addr));
    }
  }

  /**
   * Method to return the proper transport client instance.
   *
   * @return an Elasticsearch transport client instance.
   */
  @Override
  public TransportClient get() {
    return this.client;
  }

  private boolean isClosed = false;

  /**
   * Synchronized with the flag so concurrent or repeated calls close the client once; the flag is
   * set only after close returns.
   */
  @Override
  public synchronized void close() {
    if (isClosed) {
      // Return quietly if the client has already been closed
      return;
    }
    LOG.info("Shutting down client.");
    this.client.close();
    isClosed = true;
  }

}
