package com.talsatra.dl.query;

/**
 * Logical operators (AND, OR, NOT) to combine {@link Criteria}
 *
 * @see LogicalExpression
 * @see Criteria
 * @see FilterOperator
 *
 */
public enum LogicalOperator {
  /**
   * LogicalExpression allows NOT at most one condition.
   */
  AND, OR, NOT;
}
