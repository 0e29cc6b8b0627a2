/*
 * The kinds of replication run that Persister and Sink methods receive.
 */
package com.talsatra.dl.replicator;

public enum ReplicationAction {
  BULK_LOAD,
  INCREMENTAL_UPDATE,
  SYNCHRONOUS_UPDATE
}
