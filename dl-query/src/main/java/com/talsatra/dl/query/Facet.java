/*
 * Abstract base for a named facet that holds a list of options, plus the number of options left
 * out and the data count of those left-out options. The options list itself is stored by
 * subclasses through getOptions and setOptions, so each subclass can bind its own element type for
 * JAXB. setAppliedOptions walks the options and overwrites each option's applied flag from the
 * given criteria, and getAppliedOptions then reads back the applied ones. Plain equals and
 * hashCode look only at the name, while equalDataCheck compares every field, including the
 * options.
 */
package com.talsatra.dl.query;

import com.talsatra.dl.core.base.Equivalences;
import com.talsatra.dl.core.base.MultilineToStringHelper;
import com.talsatra.dl.core.base.ToStringFunction;
import com.google.common.base.Equivalence;
import com.google.common.base.Objects;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.namespace.QName;

@XmlAccessorType(value = XmlAccessType.NONE)
@XmlTransient
public abstract class Facet<T> {
  /**
   * Subclasses use these names in their JAXB annotations for the root element and the type.
   */
  protected static final String XML_ROOT_ELEMENT = "facet";
  public static final String LOCAL_PART = "Facet";
  public static final QName QNAME = new QName("apn.dl", LOCAL_PART);

  @XmlElement(namespace = "apn.dl")
  private final String name;

  @XmlElement(namespace = "apn.dl")
  private final int numOmittedOptions;

  @XmlElement(namespace = "apn.dl")
  private final int omittedOptionsDataCount;

  @XmlElement(namespace = "apn.dl")
  private final boolean isExclusiveOptions;

  /**
   * Defaults for the JAXB path: a null name, an empty options list, both counts set to
   * COUNT_NOT_AVAILABLE, and exclusive options set to true.
   */
  protected Facet() {
    this(null, null, FacetOption.COUNT_NOT_AVAILABLE, FacetOption.COUNT_NOT_AVAILABLE, true);
  }

  protected Facet(String name, List<FacetOption<T>> options, int numOmittedOptions, int omittedOptionsDataCount, boolean isExclusiveOptions) {
    this.name = name;
    // A null list is replaced with a new mutable one, so iteration in findOptionById and
    // setAppliedOptions does not hit null on this path.
    setOptions(options == null ? Lists.<FacetOption<T>>newArrayList() : options);
    this.numOmittedOptions = numOmittedOptions;
    this.omittedOptionsDataCount = omittedOptionsDataCount;
    this.isExclusiveOptions = isExclusiveOptions;
  }

  public String getName() {
    return name;
  }

  public int getNumOmittedOptions() {
    return numOmittedOptions;
  }

  /**
   * @return Total number of options or {@link FacetOption#COUNT_NOT_AVAILABLE} if the number of omitted options is not available
   */
  public int getTotalNumOptions() {
    // For example, 3 omitted options plus 5 listed ones gives 8, while -1 omitted gives -1 however
    // many options are listed; withCompleteOptions passes 0, so the total is the list size.
    return numOmittedOptions == FacetOption.COUNT_NOT_AVAILABLE ? FacetOption.COUNT_NOT_AVAILABLE : numOmittedOptions + getOptions().size();
  }

  public int getOmittedOptionsDataCount() {
    return omittedOptionsDataCount;
  }

  public boolean isExclusiveOptions() {
    return isExclusiveOptions;
  }

  public abstract List<FacetOption<T>> getOptions();

  protected abstract void setOptions(List<FacetOption<T>> options);

  public List<FacetOption<T>> getAppliedOptions() {
    return FacetOption.getAppliedOptions(getOptions());
  }

  /**
   * Every option's flag is set to true or false, so marks from earlier criteria are cleared rather
   * than kept.
   */
  public void setAppliedOptions(Criteria appliedCriteria) {
    for (FacetOption<T> facetOpt : getOptions()) {
      facetOpt.setApplied(Filter.containsFilters(appliedCriteria, facetOpt.getFilters()));
    }
  }

  public static <T> void setAppliedOptions(Iterable<Facet<T>> facets, Criteria appliedCriteria) {
    for (Facet<T> facet : facets) {
      facet.setAppliedOptions(appliedCriteria);
    }
  }

  /**
   * facetOptionId must not be null, because equals is called on it. The first match in list order
   * wins, and the result is null when nothing matches.
   */
  public FacetOption<T> findOptionById(String facetOptionId) {
    for (FacetOption<T> opt : getOptions()) {
      if (facetOptionId.equals(opt.getId())) {
        return opt;
      }
    }
    return null;
  }

  /**
   * Facets are searched in order and the first option found is returned, so a repeated id in a
   * later facet is never reached.
   */
  public static <T> FacetOption<T> findOptionById(List<Facet<T>> facets, String facetOptionId) {
    for (Facet<T> facet : facets) {
      FacetOption<T> opt = facet.findOptionById(facetOptionId);
      if (opt != null) {
        return opt;
      }
    }
    return null;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("Facet[")
        .append("\"").append(name).append("\"")
        .append(", options=").append(getOptions())
        .append(", numOmittedOptions=").append(numOmittedOptions);
    // numOmittedOptions is always printed, but the omitted data count is left out while it is -1.
    if (omittedOptionsDataCount != FacetOption.COUNT_NOT_AVAILABLE) {
      sb.append(", omittedOptionsDataCount=").append(omittedOptionsDataCount);
    }
    sb.append(", isExclusiveOptions=").append(isExclusiveOptions);
    sb.append("]");
    return sb.toString();
  }

  public String toStringMultiline() {
    return multilineToString(0).apply(this);
  }

  private static class FacetMultilineToStringFunction extends ToStringFunction<Facet> {

    private final int indent;

    public FacetMultilineToStringFunction(int indent) {
      this.indent = indent;
    }

    @Override
    public String doToString(Facet t) {
      return MultilineToStringHelper.of(t, indent)
          .add("name", t.name)
          .add("options", t.getOptions())
          .add("numOmittedOptions", t.numOmittedOptions)
          .add("omittedOptionsDataCount", t.omittedOptionsDataCount)
          .add("isExclusiveOptions", t.isExclusiveOptions)
          .toString();
    }
  }

  /**
   * A new function is built on each call, carrying its own indent; toStringMultiline uses indent
   * 0.
   */
  public static ToStringFunction<Facet> multilineToString(int indent) {
    return new FacetMultilineToStringFunction(indent);
  }

  /**
   * Consistent with equals: Guava's Objects.hashCode gives 31 for both a null name and "", because
   * "".hashCode() is 0, and equals treats those two names as equal.
   */
  @Override
  public int hashCode() {
    // Completely ignore options.
    return Objects.hashCode(name);
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (!(obj instanceof Facet)) {
      return false;
    }
    Facet<?> rhs = (Facet<?>) obj;
    // A null name and an empty name count as the same, so two unnamed facets are equal even when
    // their options differ.
    return Objects.equal(name, rhs.name) ||
        (Strings.isNullOrEmpty(name) && Strings.isNullOrEmpty(rhs.name));
  }

  // *** Equal Data Check **

  private static class FacetEqualDataCheckInstance extends Equivalence<Facet> {

    /**
     * Names are matched with the same null-or-empty rule as equals; options are compared pairwise
     * with the option data check, and all three scalar fields must match exactly.
     */
    @Override
    protected boolean doEquivalent(Facet lhs, Facet rhs) {
      return (Objects.equal(lhs.name, rhs.name) ||
          (Strings.isNullOrEmpty(lhs.name) && Strings.isNullOrEmpty(rhs.name))) &&
          Equivalences.equal(lhs.getOptions(), rhs.getOptions(), FacetOption.equalDataCheck()) &&
          lhs.numOmittedOptions == rhs.numOmittedOptions &&
          lhs.omittedOptionsDataCount == rhs.omittedOptionsDataCount &&
          lhs.isExclusiveOptions == rhs.isExclusiveOptions;
    }

    @Override
    protected int doHash(Facet t) {
      final int prime = 31;
      int result = 1;
      // A null or empty name adds 0, matching how doEquivalent treats the two alike.
      result = prime * result + (Strings.isNullOrEmpty(t.name) ? 0 : t.name.hashCode());
      result = prime * result + Equivalences.hash(t.getOptions(), FacetOption.equalDataCheck());
      result = prime * result + t.numOmittedOptions;
      result = prime * result + t.omittedOptionsDataCount;
      // 1231 and 1237 are the values Boolean.hashCode gives for true and false.
      result = prime * result + (t.isExclusiveOptions ? 1231 : 1237);
      return result;
    }
  }

  /**
   * Holds no state, so one instance is shared by every caller of equalDataCheck.
   */
  private static final FacetEqualDataCheckInstance EQUAL_DATA_CHECK = new FacetEqualDataCheckInstance();

  public static Equivalence<Facet> equalDataCheck() {
    return EQUAL_DATA_CHECK;
  }
}
