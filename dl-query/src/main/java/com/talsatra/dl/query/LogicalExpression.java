/*
 * Combines a list of criteria under AND, OR or NOT as the base for concrete expression types,
 * which call one of the two protected constructors. The varargs constructor copies into a list and
 * delegates to the list constructor, which rejects NOT with more than one condition and freezes
 * the conditions in an immutable copy. toString renders the tree through each condition's own
 * toString, and equality compares operator and conditions.
 */
package com.talsatra.dl.query;

import com.google.common.base.Joiner;
import com.google.common.base.Objects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * Represents joining criteria via a logical operator.
 *
 * @param <T>
 */
public abstract class LogicalExpression<T> implements Criteria<T> {

  private final LogicalOperator operator;
  private final ImmutableList<Criteria<T>> conditions;

  /**
   * Constructor
   *
   * @param operator
   *          to use for joining all the criteria
   * @param conditions
   *          to join
   */
  @SafeVarargs
  protected LogicalExpression(LogicalOperator operator, Criteria<T>... conditions) {
    this(operator, Lists.newArrayList(conditions));
  }

  /**
   * Constructor
   *
   * @param operator
   *          to use for joining all the criteria
   * @param conditions
   *          to join
   */
  protected LogicalExpression(LogicalOperator operator, List<? extends Criteria<T>> conditions) {
    // NOT takes at most one condition; an empty list passes this check, as do AND and OR with any
    // count.
    if (operator == LogicalOperator.NOT && conditions.size() > 1) {
      throw new IllegalArgumentException("Only 1 condition can be specified with the NOT " + "operator. operator="
          + operator + ", conditions=" + conditions);
    }
    this.operator = operator;
    // The copy makes the expression independent of the caller's list; ImmutableList.copyOf also
    // throws NullPointerException if any condition is null.
    this.conditions = ImmutableList.copyOf(conditions);
  }

  public LogicalOperator getOperator() {
    return operator;
  }

  public List<? extends Criteria<T>> getConditions() {
    return conditions;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();

    if (operator == LogicalOperator.NOT) {
      // NOT conditions are printed through the AND joiner; with the single condition allowed this
      // yields e.g. NOTx, with no space or parentheses.
      sb.append(LogicalOperator.NOT);
      appendConditions(sb, getConditions(), LogicalOperator.AND);
    } else {
      if (getConditions().size() > 1) {
        appendConditions(sb, getConditions(), operator);
      } else {
        // With one or zero conditions the operator is followed by the list's own brackets, e.g.
        // AND[x] or OR[].
        sb.append(operator).append(getConditions());
      }
    }

    return sb.toString();
  }

  private static void appendConditions(StringBuilder sb, List<? extends Criteria<?>> conditions, LogicalOperator op) {
    if (conditions.size() > 1) {
      sb.append("(");
    }

    // Puts the operator between spaces, e.g. two conditions a and b under OR print as (a OR b).
    sb.append(Joiner.on(" " + op + " ").useForNull("null").join(conditions));

    if (conditions.size() > 1) {
      sb.append(")");
    }
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(operator, getConditions());
  }

  @Override
  public boolean equals(final Object obj) {
    if (this == obj) {
      return true;
    }
    if (!(obj instanceof LogicalExpression)) {
      return false;
    }
    LogicalExpression<?> rhs = (LogicalExpression<?>) obj;
    // Any two subclasses compare equal when operator and conditions match, since only
    // LogicalExpression is checked, not the concrete class.
    return Objects.equal(operator, rhs.operator) && Objects.equal(getConditions(), rhs.getConditions());
  }

}
