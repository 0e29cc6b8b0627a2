/*
 * Pairs a field name with an optional alias and is the base of Column and, through it,
 * AggregationColumn. JAXB annotations map the two fields to XML elements in field-then-alias
 * order, with the protected no-arg constructor kept for unmarshalling. appendForToString is shared
 * with subclasses so every column prints as "field" or "field as alias", and toJsonMap starts the
 * ordered map that subclasses extend.
 */
package com.talsatra.dl.query;

import com.google.common.base.Objects;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.namespace.QName;

/**
 * Represents a column, i.e., a field and alias pair.
 *
 */
@XmlRootElement(namespace= "apn.dl", name="columnAlias")
@XmlType(namespace = "apn.dl", name = "ColumnAlias", propOrder = { "field", "alias" })
@XmlAccessorType(XmlAccessType.FIELD)
public class ColumnAlias {

  public static final String LOCAL_PART = "ColumnAlias";
  public static final QName QNAME = new QName("apn.dl", LOCAL_PART);

  // Marked required in the XML schema; the constructor's javadoc forbids null but nothing here
  // checks it.
  @XmlElement(required = true)
  private final String field;
  private final String alias;

  /**
   * No-arg constructor for JAXB marshalling
   */
  protected ColumnAlias() {
    // Final fields still need a value in this constructor, so both start null.
    this.field = null;
    this.alias = null;
  }

  /**
   * Constructor with field and alias
   *
   * @param field
   *          Field associated with this alias. Cannot be null
   * @param alias
   *          Alias for this column. Can be null.
   */
  protected ColumnAlias(String field, String alias) {
    this.field = field;
    this.alias = alias;
  }

  // Copy constructor; both values are immutable Strings, so the copy shares nothing mutable.
  public ColumnAlias(ColumnAlias ca) {
    this.field = ca.field;
    this.alias = ca.alias;
  }

  public String getField() {
    return field;
  }

  public String getAlias() {
    return alias;
  }

  @Override
  public int hashCode() {
    // Combines field and alias, either of which may be null; subclasses add their own parts to
    // this value.
    return Objects.hashCode(field, alias);
  }

  @Override
  public boolean equals(final Object obj) {
    if (this == obj) {
      return true;
    }
    if (!(obj instanceof ColumnAlias)) {
      return false;
    }
    ColumnAlias rhs = (ColumnAlias) obj;
    return Objects.equal(this.field, rhs.field) && Objects.equal(this.alias, rhs.alias);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    return appendForToString(sb, this.field, this.alias).toString();
  }

  protected static StringBuilder appendForToString(StringBuilder sb, String field, String alias) {
    sb.append(field);

    // An empty alias is treated like null, e.g. ("a", "") prints a while ("a", "b") prints a as b.
    if (null != alias && 0 < alias.length()) {
      sb.append(" as ").append(alias);
    }

    return sb;
  }
  
  public Map<String, Object> toJsonMap() {
    Map<String, Object> jsonMap = new LinkedHashMap<>();
    // LinkedHashMap keeps field before alias; alias is put even when null, and subclasses append
    // further keys to this same map.
    jsonMap.put("field", this.field);
    jsonMap.put("alias", this.alias);
    return jsonMap;
  }

}
