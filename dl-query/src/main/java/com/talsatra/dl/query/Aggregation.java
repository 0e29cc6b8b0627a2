/*
 * Holds the ordered column list of a grouping-and-aggregation projection, splits it into grouping
 * and function columns through one shared predicate, and converts it to and from a nested map of
 * plain values. toJsonMap writes a "projectionType" tag plus one map per column from
 * AggregationColumn.toJsonMap, and fromJsonMap reads only the "columns" list back through
 * AggregationColumn.fromJsonMap, so the two classes must agree on key names. Equality and hashing
 * rest solely on the column list.
 */
package com.talsatra.dl.query;

import com.google.common.base.Objects;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

/**
 * A projection that defines grouping and aggregation functions.
 *
 */
public final class Aggregation implements Projection<AggregationColumn> {

  public static final String LOCAL_PART = "Aggregation";
  public static final QName QNAME = new QName("apn.dl", LOCAL_PART);

  /**
   * Null only when the object is built through the private no-arg constructor, which clone picks
   * when this list is null.
   */
  private List<AggregationColumn> columns;

  /**
   * No-arg constructor.
   */
  private Aggregation() {}

  /**
   * Explicitly construct an aggregation.
   *
   * @param columns
   *          Columns to include in the aggregation
   */
  public Aggregation(List<AggregationColumn> columns) {
    // The caller's list is stored as given, not copied, so later changes to it show through
    // getColumns and both filtered views.
    this.columns = columns;
  }

  @Override
  public List<AggregationColumn> getColumns() {
    return columns;
  }

  /**
   * Returns a live Guava filtered view rather than a copy; a column with no function or with an
   * interval function counts as grouping, e.g. group("a") and day("t") appear here while sum("x")
   * does not.
   */
  public Collection<AggregationColumn> getGroupByColumns() {
    return Collections2.filter(columns, IsGroupingPredicate.INSTANCE);
  }

  /**
   * Uses the negation of the same predicate, so every column lands in exactly one of the two
   * views.
   */
  public Collection<AggregationColumn> getFunctionColumns() {
    return Collections2.filter(columns, Predicates.not(IsGroupingPredicate.INSTANCE));
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(columns);
  }

  @Override
  public boolean equals(final Object obj) {
    if (this == obj) {
      return true;
    }
    if (!(obj instanceof Aggregation)) {
      return false;
    }
    Aggregation rhs = (Aggregation) obj;
    return Objects.equal(columns, rhs.columns);
  }

  @Override
  public String toString() {
    return LOCAL_PART + columns;
  }

  @Override
  public Projection<AggregationColumn> clone() {
    // Copies the list shallowly, so adding or removing columns on the clone leaves this one
    // untouched; the AggregationColumn objects themselves are shared, and their fields are final.
    return null == columns ? new Aggregation() : new Aggregation(Lists.newArrayList(columns));
  }

  /**
   * Stateless, so one shared INSTANCE serves both filtered views.
   */
  private static class IsGroupingPredicate implements Predicate<AggregationColumn> {
    public static final IsGroupingPredicate INSTANCE = new IsGroupingPredicate();

    @Override
    public boolean apply(AggregationColumn input) {
      return input.isGrouping();
    }
  }

  @Override
  public Map<String, Object> toJsonMap() {
    Map<String, Object> jsonMap = new LinkedHashMap<>();
    jsonMap.put("projectionType", Aggregation.class.getSimpleName());
    List<Map<String, Object>> columnsList = Lists.newArrayListWithExpectedSize(this.columns.size());
    for (AggregationColumn column : this.columns) {
      columnsList.add(column.toJsonMap());
    }
    jsonMap.put("columns", columnsList);
    return jsonMap;
  }

  public static Aggregation fromJsonMap(Map<String, Object> jsonMap) {
    // The "projectionType" entry written by toJsonMap is not read here.
    List<Map<String, Object>> columnsList =
        (List<Map<String, Object>>) jsonMap.get("columns");
    List<AggregationColumn> columns =
        Lists.newArrayListWithExpectedSize(columnsList.size());
    for (Map<String, Object> column : columnsList) {
      columns.add(AggregationColumn.fromJsonMap(column));
    }
    return new Aggregation(columns);
  }
}
