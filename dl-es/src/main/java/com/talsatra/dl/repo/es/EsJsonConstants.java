/*
 * String constants for the JSON keys and values used in Elasticsearch mappings, documents, queries
 * and sort options, collected in a class that cannot be instantiated.
 */
package com.talsatra.dl.repo.es;

/**
 * Common JSON constants used by the Elasticsearch implementation.
 */
public final class EsJsonConstants {

  /**
   * Keys and values used when writing index mappings, such as field type, nesting, storage,
   * analyzer and format.
   */
  public static final String TYPE = "type";
  public static final String DOC = "_doc";
  public static final String YES = "yes";
  public static final String NO = "no";
  public static final String TRUE = "true";
  public static final String FALSE = "false";
  public static final String PROPERTIES = "properties";
  public static final String DYNAMIC = "dynamic";
  public static final String STRICT = "strict";
  public static final String NESTED = "nested";
  public static final String STORE = "store";
  public static final String ENABLED = "enabled";
  public static final String INDEX = "index";
  public static final String ANALYZER = "analyzer";
  public static final String FORMAT = "format";
  public static final String META = "_meta";

  /**
   * Field names stored in each document; TALSATRA_TYPE holds the datatype key that
   * CriteriaToQueryBuilder filters on.
   */
  public static final String TALSATRA_TIMESTAMP = "_ts";
  public static final String TALSATRA_TYPE = "_t";
  /**
   * Keys for document ids and value lists.
   */
  public static final String ID = "_id";
  public static final String IDS = "ids";
  public static final String VALUES = "values";
  /**
   * Values for Elasticsearch's sort missing option, placing documents without the field first or
   * last.
   */
  public static final String SORT_NULLS_FIRST = "_first";
  public static final String SORT_NULLS_LAST = "_last";

  /**
   * The private constructor blocks instantiation, since the class only holds constants.
   */
  private EsJsonConstants() {
  }
}
