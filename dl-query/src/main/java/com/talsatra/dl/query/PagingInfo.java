package com.talsatra.dl.query;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.namespace.QName;

@XmlRootElement(namespace= "apn.dl", name="PagingInfo")
@XmlType(namespace = "apn.dl", name = "PagingInfo",
    propOrder = { "startIndex", "batchSize", "sort" })
@XmlAccessorType(XmlAccessType.FIELD)
public class PagingInfo {
  
  public static final String LOCAL_PART = "PagingInfo";
  public static final QName QNAME = new QName("apn.dl", LOCAL_PART);

  // Marks "no limit"; toZeroBased passes it through unchanged.
  public static final int UNLIMITED_BATCH_SIZE = -1;

  public static PagingInfo singleResult() {
    return new PagingInfo(0, 1);
  }

  public static PagingInfo first(SortInfo... sortInfos) {
    return new PagingInfo(0, 1, sortInfos);
  }

  public static PagingInfo all(SortInfo... sortInfos) {
    return new PagingInfo(0, UNLIMITED_BATCH_SIZE, sortInfos);
  }

  private int startIndex;
  private int batchSize;

  /**
   * Specify the field name to sort by and whether it's ascending
   */

  private List<SortInfo> sort;

  /**
   * JAXB needs an empty constructor
   */
  public PagingInfo() {
    // The default batch size is 0, not UNLIMITED_BATCH_SIZE.
    this(0, 0);
  }

  /**
   * Construct a paging info without sorting
   *
   * @param startIndex - 0-index
   * @param batchSize - Use -1 for all records
   */
  public PagingInfo(int startIndex, int batchSize) {
    this(startIndex, batchSize, new ArrayList<SortInfo>());
  }

  /**
   * This is the primary constructor.
   *
   * @param startIndex - first index to return
   * @param batchSize - size of the expected output; use -1 for unlimited
   * @param sort - the fields to sort by
   */
  public PagingInfo(int startIndex, int batchSize, List<SortInfo> sort) {
    this.startIndex = startIndex;
    this.batchSize = batchSize;
    // The given list is kept as is, not copied, so later changes by the caller show through. Null
    // becomes an empty list.
    this.sort = (sort == null ? new ArrayList<SortInfo>() : sort);
  }

  /**
   * @param startIndex - first index to return
   * @param batchSize - size of the expected output; use -1 for unlimited
   * @param sort - the fields to sort by
   */
  public PagingInfo(int startIndex, int batchSize, SortInfo... sort) {
    this.startIndex = startIndex;
    this.batchSize = batchSize;
    // Only an explicit null array gives an empty list; otherwise the array is copied.
    this.sort = (sort == null ? new ArrayList<SortInfo>() : Lists.newArrayList(sort));
  }

  /**
   * @param startIndex - first index to return
   * @param batchSize - size of the expected output; use -1 for unlimited
   * @param sortField - field to sort by
   * @param ascending - sort ascending
   */
  public PagingInfo(int startIndex, int batchSize, String sortField, boolean ascending) {
    this(startIndex, batchSize, new SortInfo(sortField, ascending));
  }

  /**
   * @param startIndex - first index to return
   * @param batchSize - size of the expected output; use -1 for unlimited
   * @param sort - fields to sort by
   */
  public PagingInfo(int startIndex, int batchSize, SortInfo sort) {
    this.startIndex = startIndex;
    this.batchSize = batchSize;
    this.sort = new ArrayList<SortInfo>();
    // A null sort throws NullPointerException instead of being treated as no sort.
    this.sort.add(Preconditions.checkNotNull(sort));
  }

  public int getStartIndex() {
    return startIndex;
  }

  public int getBatchSize() {
    return batchSize;
  }

  public List<SortInfo> getSort() {
    return sort;
  }

  public boolean hasSort() {
    // Null and empty both mean no sorting.
    return sort != null && !sort.isEmpty();
  }

  @Override
  public String toString() {
    return "PagingInfo[startIndex=" + startIndex + ", batchSize=" + batchSize + ", sort=" + sort + "]";
  }

  /**
   * Converts the values in this paging info from 1-based to 0-based indices into a new paging info.
   * Unlimited batch size of -1 remains unchanged
   *
   * @return the 0-based version of this paging info
   */
  public PagingInfo toZeroBased() {
    // Example: startIndex 11 becomes 10 and startIndex 1 becomes 0. There is no range check, so 0
    // becomes -1. The new instance shares the same sort list.
    return new PagingInfo(getStartIndex() - 1, getBatchSize(), getSort());
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    // Uses the same three fields as equals.
    result = prime * result + batchSize;
    result = prime * result + ((sort == null) ? 0 : sort.hashCode());
    result = prime * result + startIndex;
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    // Exact class match, so a subclass instance never equals a PagingInfo.
    if (getClass() != obj.getClass()) {
      return false;
    }
    PagingInfo other = (PagingInfo) obj;
    if (batchSize != other.batchSize) {
      return false;
    }
    if (sort == null) {
      if (other.sort != null) {
        return false;
      }
    } else if (!sort.equals(other.sort)) {
      return false;
    }
    if (startIndex != other.startIndex) {
      return false;
    }
    return true;
  }

  public Map<String, Object> toJsonMap() {
    Map<String, Object> jsonMap = new LinkedHashMap<>();
    jsonMap.put("startIndex", this.startIndex);
    jsonMap.put("batchSize", this.batchSize);
    // Requires a non-null sort list, or this throws NullPointerException.
    List<Map<String, Object>> sortInfoList = Lists.newArrayListWithExpectedSize(sort.size());
    for (SortInfo sortInfo : sort) {
      sortInfoList.add(sortInfo.toJsonMap());
    }
    jsonMap.put("sort", sortInfoList);
    return jsonMap;
  }

  public static PagingInfo fromJsonMap(Map<String, Object> jsonMap) {
    // Read as Number so parsers that produce Long or Double both work; intValue truncates, e.g.
    // 2.0 becomes 2.
    int startIndex = ((Number) jsonMap.get("startIndex")).intValue();
    int batchSize = ((Number) jsonMap.get("batchSize")).intValue();
    // "sort" must be present; a missing key throws NullPointerException.
    List<Map<String, Object>> sortInfoList = (List<Map<String, Object>>) jsonMap.get("sort");
    List<SortInfo> sort = Lists.newArrayListWithExpectedSize(sortInfoList.size());
    for (Map<String, Object> sortInfo : sortInfoList) {
      sort.add(SortInfo.fromJsonMap(sortInfo));
    }
    return new PagingInfo(startIndex, batchSize, sort);
  }
}
