/*
 * Abstract base for one selectable option of a facet: a required id and name, a list of filters
 * that subclasses store, a mutable applied flag and a mutable data count. Equality and hashing go
 * by id alone, and equalDataCheck also compares the name, filters, flag and count. The static
 * applied predicate and getAppliedOptions pick out the options whose flag is set;
 * Facet.getAppliedOptions relies on them.
 */
package com.talsatra.dl.query;

import com.google.common.base.Equivalence;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.namespace.QName;

@XmlAccessorType(value = XmlAccessType.NONE)
@XmlTransient
public abstract class FacetOption<T> {

  protected static final String XML_ROOT_ELEMENT = "facetOption";
  public static final String LOCAL_PART = "FacetOption";
  public static final QName QNAME = new QName("apn.dl", LOCAL_PART);

  /**
   * Sentinel for an unknown count, used both here and by Facet; toString leaves out a count that
   * holds this value.
   */
  public static final int COUNT_NOT_AVAILABLE = -1;

  @XmlElement(namespace = "apn.dl")
  private final String id;

  @XmlElement(namespace = "apn.dl")
  private final String name;

  @XmlElement(namespace = "apn.dl")
  private boolean isApplied;

  @XmlElement(namespace = "apn.dl")
  private int dataCount;

  /**
   * Default constructor. For JAXB.
   */
  protected FacetOption() {
    // An empty mutable list, as in public construction; JAXB adds any filter elements to it.
    setFilters(Lists.<Filter<T>>newArrayList());
    // Only this JAXB path leaves id and name null, because the public constructors reject null.
    this.id = null;
    this.name = null;
    this.isApplied = false;
    this.dataCount = COUNT_NOT_AVAILABLE;
  }

  protected FacetOption(String id, String name, List<Filter<T>> filters) {
    this(id, name, filters, false, COUNT_NOT_AVAILABLE);
  }

  protected FacetOption(String id, String name, List<Filter<T>> filters, boolean isApplied, int dataCount) {
    // checkNotNull throws NullPointerException on null, but an empty string is accepted.
    this.id = Preconditions.checkNotNull(id);
    this.name = Preconditions.checkNotNull(name);
    // A null filter list becomes a new empty mutable list before it is handed to the subclass.
    setFilters(filters != null ? filters : Lists.<Filter<T>>newArrayList());
    this.isApplied = isApplied;
    this.dataCount = dataCount;
  }

  public String getId() {
    return id;
  }

  public boolean isApplied() {
    return isApplied;
  }

  /**
   * Facet.setAppliedOptions overwrites this flag each time it runs against new criteria.
   */
  public void setApplied(boolean isApplied) {
    this.isApplied = isApplied;
  }

  public String getName() {
    return name;
  }

  public int getDataCount() {
    return dataCount;
  }

  /**
   * Set the number data count.
   *
   * @param dataCount Number of data records or {@link #COUNT_NOT_AVAILABLE}.
   */
  public void setDataCount(int dataCount) {
    this.dataCount = dataCount;
  }

  public abstract List<Filter<T>> getFilters();

  protected abstract void setFilters(List<Filter<T>> filters);

  public abstract Criteria getFiltersAsCriteria();

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("FacetOption[").append("\"").append(name).append("\"");
    sb.append(", id=").append(id);
    sb.append(", isApplied=").append(isApplied);
    if (dataCount != COUNT_NOT_AVAILABLE) {
      sb.append(", dataCount=").append(dataCount);
    }
    sb.append(", filters=").append(getFilters());
    sb.append("]");
    return sb.toString();
  }

  @Override
  public int hashCode() {
    // Guava's Objects.hashCode gives 31 for both a null id and "", keeping this consistent with
    // equals, which treats them as equal.
    return Objects.hashCode(this.id);
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (!(obj instanceof FacetOption)) {
      return false;
    }
    FacetOption<?> rhs = (FacetOption<?>) obj;
    // Two options without an id, whether null or empty, are equal, as are any two with the same
    // id, whatever their names or filters.
    return (Strings.isNullOrEmpty(this.id) && Strings.isNullOrEmpty(rhs.id)) ||
        Objects.equal(this.id, rhs.id);
  }

  // *** Equal Data Check **

  private static class FacetOptionEqualDataCheckInstance extends Equivalence<FacetOption<?>> {

    @Override
    protected boolean doEquivalent(FacetOption<?> lhs, FacetOption<?> rhs) {
      // Unlike the name, the id is compared strictly here, so null and "" differ. Filters are
      // compared with List.equals.
      return Objects.equal(lhs.id, rhs.id) &&
          (Objects.equal(lhs.name, rhs.name) ||
           (Strings.isNullOrEmpty(lhs.name) && Strings.isNullOrEmpty(rhs.name))) &&
          Objects.equal(lhs.getFilters(), rhs.getFilters()) &&
          lhs.isApplied == rhs.isApplied &&
          lhs.dataCount == rhs.dataCount;
    }

    @Override
    protected int doHash(FacetOption<?> t) {
      final int prime = 31;
      int result = 1;
      result = prime * result + (t.id == null ? 0 : t.id.hashCode());
      // A null or empty name adds 0, matching the name rule in doEquivalent.
      result = prime * result + (Strings.isNullOrEmpty(t.name) ? 0 : t.name.hashCode());
      // Guards a null filter list.
      result = prime * result + (t.getFilters() == null ? 0 : t.getFilters().hashCode());
      result = prime * result + (t.isApplied ? 1231 : 1237);
      result = prime * result + t.dataCount;
      return result;
    }
  }

  private static final FacetOptionEqualDataCheckInstance EQUAL_DATA_CHECK = new FacetOptionEqualDataCheckInstance();

  public static Equivalence<FacetOption<?>> equalDataCheck() {
    return EQUAL_DATA_CHECK;
  }

  // ** Statics **

  private static class FacetOptionAppliedOptionPredicate implements Predicate<FacetOption<?>> {

    @Override
    public boolean apply(FacetOption<?> input) {
      return input.isApplied();
    }
  }

  private static final FacetOptionAppliedOptionPredicate IS_APPLIED_PREDICATE = new FacetOptionAppliedOptionPredicate();

  /**
   * Stateless and shared, and typed on the wildcard so it can filter options of any value type.
   */
  public static Predicate<FacetOption<?>> isAppliedPredicate() {
    return IS_APPLIED_PREDICATE;
  }

  public static <T> List<FacetOption<T>> getAppliedOptions(Iterable<FacetOption<T>> opts) {
    // Returns a new list with the applied options in their original order; changing it does not
    // touch the source.
    return Lists.newArrayList(Iterables.filter(opts, isAppliedPredicate()));
  }
}
