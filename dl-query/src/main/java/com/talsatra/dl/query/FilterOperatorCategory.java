/*
 * Enum naming six kinds of filter operator, bound to the XML type name in LOCAL_PART within the
 * apn.dl namespace.
 */
package com.talsatra.dl.query;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlType(namespace = "apn.dl", name = FilterOperatorCategory.LOCAL_PART)
@XmlAccessorType(XmlAccessType.FIELD)
public enum FilterOperatorCategory {

  EQUATION,
  INEQUALITY,
  WILDCARD,
  CONTAINMENT,
  NULLNESS,
  RANGE;

  public static final String LOCAL_PART = "FilterOperatorCategory";
}
