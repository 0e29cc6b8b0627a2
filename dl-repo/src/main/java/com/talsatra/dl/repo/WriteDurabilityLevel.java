package com.talsatra.dl.repo;

/**
 * Defines the durability level used for writes. The durability level contains the set of rules required by a write
 * operation to be acknowledged by the database. Higher durability settings provide a higher guaranteed durability at
 * the cost of execution time.
 *
 *
 * Value Descriptions:
 * <ul>
 * <li>DEFAULT - Same semantics as {@code WriteDurability#ALL}.
 * <li>ALL - The write won't be acknowledged until a write to disk (fsync) is completed on all (partition-level) replicas
 * of the primary (partition-level) replica set.
 * <li>ONE - The write won't be acknowledged until a write is stored in memory on the wire (primary replica).
 * <li>NONE - No acknowledgement is required. Only generally used with a {@link WriteVisibilityLevel#EVENTUAL_SEQUENTIAL}
 * visibility level setting.
 * </ul>
 */
public enum WriteDurabilityLevel {
  /**
   * ALL.byteValue();
   */
  DEFAULT((byte) 0x00),
  /**
   * The write won't be acknowledged until a write to disk (fsync) is completed on all (partition-level) replicas of the
   * primary (partition-level) replica set.
   */
  ALL((byte) 0x01),
  /**
   * The write won't be acknowledged until a write is stored in memory on the wire (primary replica).
   */
  ONE((byte) 0x02),
  /**
   * No acknowledgement is required. Only generally used with a {@link WriteVisibilityLevel#EVENTUAL_SEQUENTIAL}
   * visibility level setting.
   */
  NONE((byte) 0x03);

  /**
   * Codes are fixed values independent of ordinal, so reordering constants keeps them while
   * changing a code alters what is sent.
   */
  private final byte byteValue;

  WriteDurabilityLevel(final byte byteValue) {
    this.byteValue = byteValue;
  }

  /**
   * DEFAULT keeps its own code 0x00, separate from ALL's 0x01, even though the documented meaning
   * is the same.
   */
  public byte byteValue() {
    return this.byteValue;
  }
}
