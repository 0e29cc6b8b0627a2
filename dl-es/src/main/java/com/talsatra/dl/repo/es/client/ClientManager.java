/*
 * A client provider whose close throws no checked exception.
 */
package com.talsatra.dl.repo.es.client;

public interface ClientManager extends ClientProvider, AutoCloseable{
  @Override
  void close();
}
