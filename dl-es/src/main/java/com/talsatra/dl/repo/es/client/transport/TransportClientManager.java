package com.talsatra.dl.repo.es.client.transport;

/**
 * An interface to manage access to an Elasticsearch client.
 */
public interface TransportClientManager extends TransportClientProvider, AutoCloseable {

  /**
   * Closes the transport manager when it's no longer needed
   */
  @Override
  void close();
}
