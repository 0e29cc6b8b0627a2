/*
 * Concrete FacetOption over Object values, written as the facetOption root element with its
 * filters as GenericFilter elements named filter. It stores the filter list and turns that list
 * into one Criteria on request.
 */
package com.talsatra.dl.query;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(namespace = "apn.dl", name = FacetOption.XML_ROOT_ELEMENT)
@XmlType(namespace = "apn.dl", name = FacetOption.LOCAL_PART, propOrder = {"id", "name", "filters", "isApplied",
                                                                                    "dataCount"})
@XmlAccessorType(value = XmlAccessType.NONE)
@XmlSeeAlso({GenericFilter.class})
public final class GenericFacetOption extends FacetOption<java.lang.Object> {

  // Has no initializer, so the list set by the superclass constructor through setFilters is kept.
  private List<Filter<Object>> filters;

  /**
   * Default constructor. For JAXB.
   */
  private GenericFacetOption() {
    super();
  }

  public GenericFacetOption(String id, String name, List<Filter<java.lang.Object>> filters) {
    super(id, name, filters);
  }

  public GenericFacetOption(String id, String name, List<Filter<java.lang.Object>> filters, boolean isApplied, int dataCount) {
    super(id, name, filters, isApplied, dataCount);
  }

  @Override
  @XmlElement(name = "filter", type = GenericFilter.class, namespace = "apn.dl")
  public List<Filter<Object>> getFilters() {
    return filters;
  }

  @Override
  protected void setFilters(List<Filter<Object>> filters) {
    this.filters = filters;
  }

  @Override
  public Criteria getFiltersAsCriteria() {
    // A single filter is returned as it is; any other count is wrapped in an AND, so two filters
    // give AND(f1, f2), and an empty list gives an AND with no conditions.
    return getFilters().size() == 1 ? getFilters().get(0) : new GenericLogicalExpression(LogicalOperator.AND, getFilters());
  }
}
