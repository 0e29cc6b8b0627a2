/*
 * Enumerates filter operators with their textual symbols and keeps a reverse map from symbol to
 * operator, built once when the enum loads, so get can parse a symbol string back into a constant.
 */
package com.talsatra.dl.query;

import com.google.common.collect.ImmutableMap;

import java.util.EnumSet;
import java.util.Map;

/**
 * Represents an enumeration of all filter operators.
 *
 */
public enum FilterOperator {

  EQUALS("="), IS_NULL("is null"), STARTS_WITH("starts with"), ENDS_WITH("ends with"), INCLUDES(
      "includes"), IN("in"), NOT_EQUALS("<>"), NOT_NULL("not null"), NOT_STARTS_WITH("not starts with"), NOT_ENDS_WITH(
      "not ends with"), NOT_INCLUDES("not includes"), NOT_IN("not in"), BETWEEN("between"), GREATER_THAN(">"), LESS_EQUALS_THAN(
      "<="), LESS_THAN("<"), GREATER_EQUALS_THAN(">="), CONTAINS("contains"), CONTAINS_ANY("contains any");

  private final String symbol;
  private static final Map<String, FilterOperator> LOOKUP;

  static {
    // ImmutableMap.Builder.build throws IllegalArgumentException on duplicate keys, so every
    // symbol must stay unique or the enum fails to initialize.
    ImmutableMap.Builder<String, FilterOperator> l = ImmutableMap.builder();
    for (FilterOperator o : EnumSet.allOf(FilterOperator.class)) {
      l.put(o.symbol, o);
    }
    LOOKUP = l.build();
  }

  FilterOperator(String symbol) {
    this.symbol = symbol;
  }

  public String getSymbol() {
    return symbol;
  }

  public static FilterOperator get(String symbol) {
    // Exact, case-sensitive match on the symbol: "=" gives EQUALS and "not in" gives NOT_IN, while
    // any unknown symbol gives null.
    return LOOKUP.get(symbol);
  }
}
