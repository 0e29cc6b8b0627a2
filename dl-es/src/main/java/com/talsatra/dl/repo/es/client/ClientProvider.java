/*
 * Supplies the Elasticsearch high-level REST client to its users.
 */
package com.talsatra.dl.repo.es.client;

import org.elasticsearch.client.RestHighLevelClient;

public interface ClientProvider {
  RestHighLevelClient get();
}
