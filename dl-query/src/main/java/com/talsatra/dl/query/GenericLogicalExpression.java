/*
 * Concrete LogicalExpression over Object values, bound as the logicalExpression element. It stores
 * the conditions list, which may mix nested expressions, filters and searches. On writing, each
 * condition goes under the element name for its runtime class, and on reading, the element name
 * picks the class to create. GenericFacetOption uses it to AND several filters together.
 */
package com.talsatra.dl.query;

import com.google.common.collect.Lists;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(namespace = "apn.dl", name = "logicalExpression")
@XmlType(namespace = "apn.dl", name = "LogicalExpression", propOrder = {"operator", "conditions"})
@XmlAccessorType(value = XmlAccessType.NONE)
@XmlSeeAlso({GenericFilter.class})
public final class GenericLogicalExpression extends LogicalExpression<java.lang.Object> {

  // Has no initializer, so the list set by the superclass constructor through setConditions is
  // kept.
  private List<Criteria> conditions;

  /**
   * Default constructor. For JAXB.
   */
  private GenericLogicalExpression() {
    super();
  }

  protected GenericLogicalExpression(LogicalOperator operator, Criteria... conditions) {
    // The varargs array is copied into a new mutable list before it is passed on.
    this(operator, Lists.newArrayList(conditions));
  }

  protected GenericLogicalExpression(LogicalOperator operator, List<? extends Criteria> conditions) {
    super(operator, conditions);
  }

  // Each condition is matched by its runtime class to one of the three element names below; a
  // Criteria of any other class has no element mapped here.
  @Override
  @XmlElements(
             {
            @XmlElement(name = "logicalExpression",
                        namespace = "apn.dl",
                        type = GenericLogicalExpression.class,
                        required = true),
            @XmlElement(name = "filter",
                        namespace = "apn.dl",
                        type = GenericFilter.class,
                        required = true),
            @XmlElement(name = "search",
                        namespace = "apn.dl",
                        type = Search.class,
                        required = true)})
  public List<Criteria> getConditions() {
    return conditions;
  }

  @Override
  protected void setConditions(List<Criteria> conditions) {
    this.conditions = conditions;
  }

}
