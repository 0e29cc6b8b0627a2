package com.talsatra.dl.query;

import com.google.common.base.Objects;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * A single field, operator and value condition.
 *
 * NONE binds only annotated members, so a subclass that marshals the value must annotate its own
 * value getter.
 *
 * @param <T>
 *          value type
 */
@XmlAccessorType(value = XmlAccessType.NONE)
@XmlTransient
public abstract class Filter<T> implements Criteria<T> {
  @XmlElement(namespace = "apn.dl")
  private final String field;

  @XmlElement(namespace = "apn.dl")
  @XmlJavaTypeAdapter(FilterOperatorAdapter.class)
  private final FilterOperator operator;

  /**
   * Textual form of the value; set only by JAXB.
   */
  @XmlElement(namespace = "apn.dl")
  private String valueExpression;

  private T value;

  /**
   * Default constructor. For JAXB.
   */
  protected Filter() {
    this.field = null;
    this.operator = null;
  }

  protected Filter(String field, FilterOperator operator, T value) {
    this.field = field;
    this.operator = operator;
    // Runs the subclass override before subclass fields initialise, so a subclass that keeps its
    // own value field must give it no initializer.
    setValue(value);
  }

  public String getField() {
    return field;
  }

  public FilterOperator getOperator() {
    return operator;
  }

  public T getValue() {
    return value;
  }

  protected void setValue(T value) {
    this.value = value;
  }

  /**
   * A dot in the field marks a nested path, e.g. "a.b.c".
   */
  public boolean isFieldNested() {
    return field.indexOf('.') >= 0;
  }

  /**
   * @return the path without the leaf, e.g. "a.b" for "a.b.c", or null if the field is not nested
   */
  public String getBaseField() {
    int lastDot = field.lastIndexOf('.');
    return lastDot < 0 ? null : field.substring(0, lastDot);
  }

  /**
   * @return true if every filter equals a filter found in the criteria: the criteria itself or,
   *         recursively, a condition of a logical expression. An empty filter list gives true.
   */
  public static <T> boolean containsFilters(Criteria<?> criteria, List<Filter<T>> filters) {
    for (Filter<T> filter : filters) {
      if (!containsFilter(criteria, filter)) {
        return false;
      }
    }
    return true;
  }

  private static boolean containsFilter(Criteria<?> criteria, Filter<?> filter) {
    if (criteria instanceof Filter) {
      return criteria.equals(filter);
    }
    if (criteria instanceof LogicalExpression) {
      for (Criteria<?> condition : ((LogicalExpression<?>) criteria).getConditions()) {
        if (containsFilter(condition, filter)) {
          return true;
        }
      }
    }
    return false;
  }

  @Override
  public String toString() {
    // Example: "a.b = 5"; operators without a value print as "a is null".
    StringBuilder sb = new StringBuilder();
    sb.append(field).append(" ").append(operator == null ? null : operator.getSymbol());
    if (getValue() != null) {
      sb.append(" ").append(getValue());
    }
    return sb.toString();
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(field, operator, getValue());
  }

  @Override
  public boolean equals(final Object obj) {
    if (this == obj) {
      return true;
    }
    // Compares against the abstract base, like LogicalExpression.
    if (!(obj instanceof Filter)) {
      return false;
    }
    Filter<?> rhs = (Filter<?>) obj;
    return Objects.equal(field, rhs.field) && operator == rhs.operator
        && Objects.equal(getValue(), rhs.getValue());
  }
}
