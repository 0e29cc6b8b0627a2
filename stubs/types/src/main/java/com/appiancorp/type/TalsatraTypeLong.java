// Small replacement for an external package that no registry serves, written from this project's
// callers.
package com.appiancorp.type;

/**
 * Ids of the system datatypes. They are kept far above the small ids that user types use.
 */
public final class TalsatraTypeLong {
  public static final Long STRING = 1_000_000_001L;
  public static final Long BOOLEAN = 1_000_000_002L;
  public static final Long INTEGER = 1_000_000_003L;
  public static final Long DOUBLE = 1_000_000_004L;
  public static final Long DATE = 1_000_000_005L;
  public static final Long TIME = 1_000_000_006L;
  public static final Long TIMESTAMP = 1_000_000_007L;
  /** Base and foundation of every record type. */
  public static final Long RECORD = 1_000_000_010L;
  /** Base and foundation of every list type. */
  public static final Long LIST = 1_000_000_011L;
  /** Map of TypedValue to TypedValue. */
  public static final Long DICTIONARY = 1_000_000_012L;
  /** Any type: the value is a TypedValue. */
  public static final Long VARIANT = 1_000_000_013L;

  public static final Long LIST_OF_STRING = 1_000_000_101L;
  public static final Long LIST_OF_BOOLEAN = 1_000_000_102L;
  public static final Long LIST_OF_INTEGER = 1_000_000_103L;
  public static final Long LIST_OF_DOUBLE = 1_000_000_104L;
  public static final Long LIST_OF_DATE = 1_000_000_105L;
  public static final Long LIST_OF_TIME = 1_000_000_106L;
  public static final Long LIST_OF_TIMESTAMP = 1_000_000_107L;

  /** Record describing a datatype, the form in which JsonDatatypes writes types. */
  public static final Long DATATYPE = 1_000_000_201L;
  public static final Long LIST_OF_DATATYPE = 1_000_000_202L;
  /** Record describing one instance property of a datatype. */
  public static final Long DATATYPE_PROPERTY = 1_000_000_203L;
  public static final Long LIST_OF_DATATYPE_PROPERTY = 1_000_000_204L;

  private TalsatraTypeLong() {
  }
}
