/*
 * Holds an immutable sort by one field in one direction, or by relevance, for JAXB and for a
 * JSON-style map. JAXB reads the fields in the order field, ascending, sortByRelevance. The public
 * constructors and asc and desc always set sortByRelevance to false, so fromJsonMap is the only
 * way to get true.
 */
package com.talsatra.dl.query;

import com.google.common.base.Objects;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * A sort specification: the field to sort by and the direction. A sort by relevance orders by the
 * search score instead of a field.
 */
@XmlType(namespace = "apn.dl", name = "SortInfo", propOrder = { "field", "ascending", "sortByRelevance" })
@XmlAccessorType(XmlAccessType.FIELD)
public class SortInfo {

  private final String field;
  private final boolean ascending;
  private final boolean sortByRelevance;

  /**
   * No-arg constructor for JAXB
   */
  public SortInfo() {
    // With no field and ascending order.
    this(null, true, false);
  }

  /**
   * @param field - field to sort by
   * @param ascending - sort ascending
   */
  public SortInfo(String field, boolean ascending) {
    this(field, ascending, false);
  }

  private SortInfo(String field, boolean ascending, boolean sortByRelevance) {
    this.field = field;
    this.ascending = ascending;
    this.sortByRelevance = sortByRelevance;
  }

  public static SortInfo asc(String field) {
    return new SortInfo(field, true);
  }

  public static SortInfo desc(String field) {
    return new SortInfo(field, false);
  }

  public String getField() {
    return field;
  }

  public boolean isAscending() {
    return ascending;
  }

  public boolean isSortByRelevance() {
    return sortByRelevance;
  }

  @Override
  public int hashCode() {
    // Hashes the same three values that equals compares.
    return Objects.hashCode(field, ascending, sortByRelevance);
  }

  @Override
  public boolean equals(final Object obj) {
    if (this == obj) {
      return true;
    }
    if (!(obj instanceof SortInfo)) {
      return false;
    }
    SortInfo rhs = (SortInfo) obj;
    return Objects.equal(field, rhs.field) && ascending == rhs.ascending
        && sortByRelevance == rhs.sortByRelevance;
  }

  @Override
  public String toString() {
    return "SortInfo[field=" + field + ", ascending=" + ascending + ", sortByRelevance=" + sortByRelevance + "]";
  }

  public Map<String, Object> toJsonMap() {
    // A LinkedHashMap keeps the keys in the order field, ascending, sortByRelevance.
    Map<String, Object> jsonMap = new LinkedHashMap<>();
    jsonMap.put("field", this.field);
    jsonMap.put("ascending", this.ascending);
    jsonMap.put("sortByRelevance", this.sortByRelevance);
    return jsonMap;
  }

  /**
   * "ascending" and "sortByRelevance" must be present: unboxing a missing value throws
   * NullPointerException.
   */
  public static SortInfo fromJsonMap(Map<String, Object> jsonMap) {
    // A missing field gives null; a value that is not a String throws ClassCastException.
    String field = (String) jsonMap.get("field");
    boolean ascending = (boolean) jsonMap.get("ascending");
    boolean sortByRelevance = (boolean) jsonMap.get("sortByRelevance");
    return new SortInfo(field, ascending, sortByRelevance);
  }
}
