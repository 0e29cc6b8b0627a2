package com.talsatra.dl.repo.es.schema;

/**
 * Elasticsearch field types used in the generated mappings.
 */
public enum EsType {
  KEYWORD("keyword"),
  TEXT("text"),
  DATE("date"),
  BOOLEAN("boolean"),
  LONG("long"),
  DOUBLE("double"),
  INTEGER("integer");

  private final String name;

  EsType(String name) {
    this.name = name;
  }

  /** The type name as written in a mapping. */
  public String getName() {
    return name;
  }
}
