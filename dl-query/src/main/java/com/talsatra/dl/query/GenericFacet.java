/*
 * Concrete Facet over plain Object values that JAXB reads and writes as the facet root element. It
 * owns the options list, and each option is written as a GenericFacetOption element. The two
 * factory methods differ only in whether the omitted counts are known (0) or unknown.
 */
package com.talsatra.dl.query;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(namespace = "apn.dl", name = Facet.XML_ROOT_ELEMENT)
@XmlType(namespace = "apn.dl", name = Facet.LOCAL_PART, propOrder = {"name", "options",
    "numOmittedOptions", "omittedOptionsDataCount", "isExclusiveOptions"})
@XmlAccessorType(value = XmlAccessType.NONE)
@XmlSeeAlso({GenericFacetOption.class})
public final class GenericFacet extends Facet<java.lang.Object> {

  // This field has no initializer, so the list set from the Facet constructor through setOptions
  // stays; an initializer would run later and overwrite it.
  private List<FacetOption<java.lang.Object>> options;

  /**
   * Default constructor. For JAXB.
   */
  private GenericFacet() {
    // Private, so only JAXB uses it; the superclass sets an empty option list and counts that are
    // not available.
    super();
  }

  public GenericFacet(String name, List<FacetOption<java.lang.Object>> options, int numOmittedOptions, int omittedOptionsDataCount,
      boolean isExclusiveOptions) {
    super(name, options, numOmittedOptions, omittedOptionsDataCount, isExclusiveOptions);
  }

  public static Facet<java.lang.Object> withCompleteOptions(String name, List<FacetOption<java.lang.Object>> options, boolean isExclusiveOptions) {
    // Passing 0 for both counts makes getTotalNumOptions equal to the number of listed options.
    return new GenericFacet(name, options, 0, 0, isExclusiveOptions);
  }

  public static Facet<java.lang.Object> withIncompleteOptions(String name, List<FacetOption<java.lang.Object>> options, boolean isExclusiveOptions) {
    // Both counts are unknown, so getTotalNumOptions returns -1, and toString leaves out the
    // omitted data count.
    return new GenericFacet(name, options, FacetOption.COUNT_NOT_AVAILABLE, FacetOption.COUNT_NOT_AVAILABLE, isExclusiveOptions);
  }

  @Override
  @XmlElement(namespace = "apn.dl", type = GenericFacetOption.class)
  public List<FacetOption<Object>> getOptions() {
    // Returns the stored list itself, so callers share it with this facet.
    return options;
  }

  @Override
  protected void setOptions(List<FacetOption<Object>> options) {
    this.options = options;
  }
}
