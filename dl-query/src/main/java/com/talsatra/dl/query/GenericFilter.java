/*
 * Concrete Filter over Object values that JAXB binds as the queryFilter element; it stores the
 * value that the abstract Filter reads through getValue.
 */
package com.talsatra.dl.query;

import java.beans.Transient;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(namespace = "apn.dl", name = "queryFilter")
@XmlType(
    namespace = "apn.dl",
    name = "QueryFilter",
    propOrder = {"field", "operator", "valueExpression", "value"})
@XmlAccessorType(value = XmlAccessType.NONE)
public final class GenericFilter extends Filter<java.lang.Object> {

  // Has no initializer, so a value set during the superclass constructor is not overwritten.
  private Object value;

  /**
   * Default constructor. For JAXB.
   */
  private GenericFilter() {
    super();
  }

  protected GenericFilter(String field, FilterOperator operator, java.lang.Object value) {
    super(field, operator, value);
  }

  @Override
  @Transient
  @XmlElement(type = Object.class, namespace = "apn.dl")
  public Object getValue() {
    return value;
  }

  @Override
  protected void setValue(Object value) {
    this.value = value;
  }
}
