/*
 * Lists the aggregation functions a column can apply, each tagged with whether it acts as a
 * grouping key; AggregationColumn reads that tag to decide which columns group rows.
 */
package com.talsatra.dl.query;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.namespace.QName;

/**
 * An aggregation function represents either a "group by" or an aggregation function (e.g. sum,
 * avg, interval_minute, etc.)
 *
 */
@XmlType(namespace= "apn.dl", name="AggregationFunction")
@XmlAccessorType(XmlAccessType.FIELD)
public enum AggregationFunction {
  /**
   * Only the four INTERVAL_ constants pass true, so AggregationColumn treats them as group-by
   * columns.
   */
  SUM(false), AVG(false), COUNT(false), MAX(false), MIN(false), CARDINALITY(false), INTERVAL_MINUTE(true), INTERVAL_HOUR(
      true), INTERVAL_DAY(true), INTERVAL_WEEK(true);

  public static final String LOCAL_PART = "AggregationFunction";
  public static final QName QNAME = new QName("apn.dl", LOCAL_PART);

  private final boolean grouping;

  private AggregationFunction(boolean grouping) {
    this.grouping = grouping;
  }

  public boolean isGrouping() {
    return grouping;
  }
}
