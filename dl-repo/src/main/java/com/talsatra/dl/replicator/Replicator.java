package com.talsatra.dl.replicator;

import java.util.List;

/**
 * Manages replication between {@link Source} and one or more {@link Sink}.
 */
public interface Replicator {

  /**
   * Runs a replication and returns its timing and per source/sink stats.
   */
  ReplicationResult replicate();

  List<Source> getSources();

  List<Sink> getSinks();

}
