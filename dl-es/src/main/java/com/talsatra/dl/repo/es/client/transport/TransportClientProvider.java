package com.talsatra.dl.repo.es.client.transport;

import org.elasticsearch.client.Client;

/**
 * Interface to define getting an instance of an Elasticsearch client.
 */
public interface TransportClientProvider {

  /**
   * Gets the Client to use.
   *
   * @return an instance of {@link Client}.
   */
  Client get();

}
