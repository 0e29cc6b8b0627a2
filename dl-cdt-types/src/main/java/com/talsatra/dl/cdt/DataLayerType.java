package com.talsatra.dl.cdt;

/**
 * Enumeration of the various types for a data layer
 */
public enum DataLayerType {
  /**
   * Ids are negative; id() returns them exactly as declared.
   */
  REPLICATION_STATE(-3),
  SYNCHRONOUS_REPLICATION_STATE(-4);

  private final long id;

  DataLayerType(final long id) {
    this.id = id;
  }

  public long id() {
    return this.id;
  }
}
