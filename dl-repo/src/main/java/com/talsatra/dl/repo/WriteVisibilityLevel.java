package com.talsatra.dl.repo;

/**
 * Defines the visibility level of writes to the database. The visibility level contains the set of rules that determine
 * if the writes are guaranteed to be visible to consecutive reads in the execution thread. Higher visibility settings
 * provide higher visibility guarantees at the cost of execution time.
 *
 *
 * Value Descriptions:
 * <ul>
 * <li>DEFAULT - Same semantics as {@code WriteVisibility#STRICT}.
 * <li>STRICT - Writes are always visible synchronously to all consecutive reads in the same execution thread, in
 * all cases.
 * <li>EVENTUAL_SEQUENTIAL - For consecutive reads in the same execution thread, the same write operation will
 * eventually be visible. When using this visibility level, the value of {@code WriteDurabilityLevel} must be either
 * {@code WriteDurabilityLevel#ALL} or {@code WriteDurabilityLevel#ONE}.
 * </ul>
 */
public enum WriteVisibilityLevel {
  /**
   * STRICT.byteValue();
   */
  DEFAULT((byte) 0x00),
  /**
   * Strict visiblity - Writes are always visible to consecutive reads in the same execution thread. This is the
   * default visibility level setting.
   */
  STRICT((byte) 0x01),
  /**
   * Eventual visibility - For consecutive reads in the same execution thread, the same write operation will
   * eventually be visible. When using this visibility level, the value of {@code WriteDurabilityLevel} must be either
   * {@code WriteDurabilityLevel#ALL} or {@code WriteDurabilityLevel#ONE}.
   */
  EVENTUAL_SEQUENTIAL((byte) 0x02);

  /**
   * Codes are fixed values independent of ordinal, so reordering constants keeps them while
   * changing a code alters what is sent.
   */
  private final byte byteValue;

  WriteVisibilityLevel(final byte byteValue) {
    this.byteValue = byteValue;
  }

  /**
   * DEFAULT keeps its own code 0x00, separate from STRICT's 0x01, even though the documented
   * meaning is the same. EVENTUAL_SEQUENTIAL is documented to pair only with durability ALL or
   * ONE.
   */
  public byte byteValue() {
    return this.byteValue;
  }
}
