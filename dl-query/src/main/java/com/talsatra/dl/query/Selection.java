/*
 * Projection that selects a plain list of columns, with value equality on that list, a copying
 * clone, and conversion to and from a JSON-style map tagged with projectionType Selection.
 */
package com.talsatra.dl.query;

import com.google.common.base.Objects;
import com.google.common.collect.Lists;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

public final class Selection implements Projection<Column>
{
  public static final String LOCAL_PART = "Selection";
  public static final QName QNAME = new QName("apn.dl", LOCAL_PART);

  private List<Column> columns;

  /**
   * Leaves columns null; clone uses it to copy a Selection that has no column list.
   */
  private Selection()
  {
  }

  public Selection(final List<Column> columns)
  {
    // Stores the caller's list as given, without copying it.
    this.columns = columns;
  }

  @Override
  public List<Column> getColumns()
  {
    return columns;
  }

  @Override
  public int hashCode()
  {
    return Objects.hashCode(columns);
  }

  @Override
  public boolean equals(final Object obj)
  {
    if (this == obj) {
      return true;
    }
    if (!(obj instanceof Selection)) {
      return false;
    }
    final Selection rhs = (Selection) obj;
    return Objects.equal(this.columns, rhs.columns);
  }

  @Override
  public String toString()
  {
    return LOCAL_PART + columns;
  }

  @Override
  public Projection<Column> clone()
  {
    // Shallow copy: a new list that holds the same Column objects.
    return null == columns ? new Selection() : new Selection(Lists.newArrayList(columns));
  }

  @Override
  public Map<String, Object> toJsonMap()
  {
    Map<String, Object> jsonMap = new LinkedHashMap<>();

    jsonMap.put("projectionType", Selection.class.getSimpleName());

    // Needs a non-null column list; each column serializes itself through Column.toJsonMap.
    List<Map<String, Object>> columnsList = Lists.newArrayListWithExpectedSize(columns.size());
    for (Column column : columns) {
      columnsList.add(column.toJsonMap());
    }
    jsonMap.put("columns", columnsList);

    return jsonMap;
  }

  public static Selection fromJsonMap(Map<String, Object> jsonMap)
  {
    // Unchecked cast; a missing columns key makes the size call throw NullPointerException.
    List<Map<String, Object>> columnsList = (List<Map<String, Object>>) jsonMap.get("columns");

    List<Column> columns = Lists.newArrayListWithExpectedSize(columnsList.size());
    for (Map<String, Object> column : columnsList) {
      columns.add(Column.fromJsonMap(column));
    }

    return new Selection(columns);
  }
}
