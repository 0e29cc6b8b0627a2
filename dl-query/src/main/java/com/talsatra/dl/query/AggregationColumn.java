/*
 * Describes one select column that either groups rows or applies an aggregation function to a
 * field, adding the function and a derived grouping flag to the field, alias and visibility kept
 * by Column. Instances come only from the static factories or fromJsonMap, all going through the
 * private constructor; the shorthand factories always make visible columns. toJsonMap extends the
 * parent's map with the function's enum name, and fromJsonMap reads field, alias, visible and that
 * name back, so it relies on the key names written by ColumnAlias and Column.
 */
package com.talsatra.dl.query;

import com.google.common.base.Objects;

import java.util.Map;

/**
 * An aggregation column that represents either a "group by" or an aggregation function (e.g. sum,
 * avg, interval_minute, etc.)
 *
 */
public final class AggregationColumn extends Column {

  /**
   * Null means a plain group-by column with no function.
   */
  private final AggregationFunction aggregationFunction;
  /**
   * Derived once in the constructor from the function, so it cannot disagree with it.
   */
  private final boolean isGrouping;

  /**
   * Explicitly construct an aggregation column
   *
   * @param field
   *          Field this column represents
   * @param alias
   *          Alias for the column.
   * @param visible
   *          visibility indicator
   * @param function
   *          Aggregation function to use (can be null for grouping, otherwise this column is an
   *          aggregation function).
   */
  private AggregationColumn(String field, String alias, boolean visible, AggregationFunction function) {
    super(field, alias, visible);
    this.aggregationFunction = function;
    // Grouping when there is no function or the function itself is grouping; e.g. null gives true,
    // INTERVAL_DAY gives true, SUM gives false.
    this.isGrouping = function == null || function.isGrouping();
  }

  public boolean isGrouping() {
    return isGrouping;
  }

  public AggregationFunction getFunction() {
    return this.aggregationFunction;
  }

  @Override
  public final int hashCode() {
    // Adds the parent hash, the function's hash and the grouping bit; since isGrouping follows
    // from the function, columns equal under equals get equal hashes.
    return super.hashCode() + Objects.hashCode(aggregationFunction) + (isGrouping ? 1 : 0);
  }

  @Override
  public boolean equals(final Object obj) {
    if (this == obj) {
      return true;
    }
    if (!(obj instanceof AggregationColumn)) {
      return false;
    }
    AggregationColumn rhs = (AggregationColumn) obj;
    // super.equals covers field, alias and visibility; the grouping check is implied by comparing
    // functions but kept explicit.
    return super.equals(obj) && isGrouping == rhs.isGrouping
        && Objects.equal(aggregationFunction, rhs.aggregationFunction);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    // Builds the display text; e.g. day("t") prints group(INTERVAL_DAY(t)) (show), sum("x", "s")
    // prints SUM(x) as s (show), and group("a") prints group(a) (show).
    String field = aggregationFunction == null ? getField() : aggregationFunction.toString() + "(" + getField() + ")";
    if (isGrouping) {
      field = "group(" + field + ")";
    }
    Column.appendForToString(sb, field, getAlias());

    return isVisible() ? sb.append(" (show)").toString() : sb.append(" (hide)").toString();
  }

  /**
   * Plain grouping column: visible, with no alias and no function.
   */
  public static AggregationColumn group(String field) {
    return new AggregationColumn(field, null, true, null);
  }

  public static AggregationColumn group(String field, String alias) {
    return new AggregationColumn(field, alias, true, null);
  }

  public static AggregationColumn group(String field, String alias, boolean visible) {
    return new AggregationColumn(field, alias, visible, null);
  }

  /**
   * The only factory that can hide a function column or take a null function, which yields a
   * grouping column just like group.
   */
  public static AggregationColumn aggregation(String field, String alias, boolean visible,
      AggregationFunction function) {
    return new AggregationColumn(field, alias, visible, function);
  }

  /**
   * Shorthand factories: each fixes the function, leaves the alias null and makes the column
   * visible; minute, hour, day and week produce grouping columns.
   */
  public static AggregationColumn sum(String c) {
    return new AggregationColumn(c, null, true, AggregationFunction.SUM);
  }

  public static AggregationColumn avg(String c) {
    return new AggregationColumn(c, null, true, AggregationFunction.AVG);
  }

  public static AggregationColumn count(String c) {
    return new AggregationColumn(c, null, true, AggregationFunction.COUNT);
  }

  public static AggregationColumn cardinality(String c) {
    return new AggregationColumn(c, null, true, AggregationFunction.CARDINALITY);
  }

  public static AggregationColumn min(String c) {
    return new AggregationColumn(c, null, true, AggregationFunction.MIN);
  }

  public static AggregationColumn max(String c) {
    return new AggregationColumn(c, null, true, AggregationFunction.MAX);
  }

  public static AggregationColumn minute(String c) {
    return new AggregationColumn(c, null, true, AggregationFunction.INTERVAL_MINUTE);
  }

  public static AggregationColumn hour(String c) {
    return new AggregationColumn(c, null, true, AggregationFunction.INTERVAL_HOUR);
  }

  public static AggregationColumn day(String c) {
    return new AggregationColumn(c, null, true, AggregationFunction.INTERVAL_DAY);
  }

  public static AggregationColumn week(String c) {
    return new AggregationColumn(c, null, true, AggregationFunction.INTERVAL_WEEK);
  }

  /**
   * Same shorthands, each taking an alias.
   */
  public static AggregationColumn sum(String c, String alias) {
    return new AggregationColumn(c, alias, true, AggregationFunction.SUM);
  }

  public static AggregationColumn avg(String c, String alias) {
    return new AggregationColumn(c, alias, true, AggregationFunction.AVG);
  }

  public static AggregationColumn count(String c, String alias) {
    return new AggregationColumn(c, alias, true, AggregationFunction.COUNT);
  }

  public static AggregationColumn cardinality(String c, String alias) {
    return new AggregationColumn(c, alias, true, AggregationFunction.CARDINALITY);
  }

  public static AggregationColumn min(String c, String alias) {
    return new AggregationColumn(c, alias, true, AggregationFunction.MIN);
  }

  public static AggregationColumn max(String c, String alias) {
    return new AggregationColumn(c, alias, true, AggregationFunction.MAX);
  }

  public static AggregationColumn minute(String c, String alias) {
    return new AggregationColumn(c, alias, true, AggregationFunction.INTERVAL_MINUTE);
  }

  public static AggregationColumn hour(String c, String alias) {
    return new AggregationColumn(c, alias, true, AggregationFunction.INTERVAL_HOUR);
  }

  public static AggregationColumn day(String c, String alias) {
    return new AggregationColumn(c, alias, true, AggregationFunction.INTERVAL_DAY);
  }

  public static AggregationColumn week(String c, String alias) {
    return new AggregationColumn(c, alias, true, AggregationFunction.INTERVAL_WEEK);
  }

  @Override
  public Map<String, Object> toJsonMap() {
    Map<String, Object> jsonMap = super.toJsonMap();
    // Stores the enum constant name, e.g. "SUM" or "INTERVAL_HOUR", or null for a plain grouping
    // column, so fromJsonMap can restore it with valueOf.
    jsonMap.put("aggregationFunction", this.aggregationFunction == null ? null : this.aggregationFunction.name());
    return jsonMap;
  }

  public static AggregationColumn fromJsonMap(Map<String, Object> jsonMap) {
    String field = (String) jsonMap.get("field");
    String alias = (String) jsonMap.get("alias");
    // Unboxing cast: a missing or null "visible" entry throws NullPointerException, whereas field
    // and alias may simply be null.
    boolean visible = (boolean) jsonMap.get("visible");
    String aggregationFunctionStr = (String) jsonMap.get("aggregationFunction");
    // valueOf needs the exact constant name and throws IllegalArgumentException for any other
    // text; isGrouping is recomputed by the constructor, not read from the map.
    AggregationFunction aggregationFunction = aggregationFunctionStr == null ? null
        : AggregationFunction.valueOf(aggregationFunctionStr);
    return new AggregationColumn(field, alias, visible, aggregationFunction);
  }
}
