package com.talsatra.dl.query;

import java.util.Map;

/**
 * Extends the ColumnAlias by specifying a visible property.
 *
 */
public class Column extends ColumnAlias {
  private final boolean visible;

  /**
   * Builds a Column with the given field and alias. Allows specification of a visibility
   * indicator. This is the least restrictive constructor. All other constructors in this
   * class will call this one indirectly. Subclasses must use this constructor.
   *
   * @param field
   *          Field associated with this column. Cannot be null.
   * @param alias
   *          Alias associated with this column. Can be null.
   * @param visible
   *          Visibility indicator
   */
  protected Column(String field, String alias, boolean visible) {
    // The field is passed on without a null check; callers keep the "Cannot be null" rule.
    super(field, alias);
    this.visible = visible;
  }

  public boolean isVisible() {
    return visible;
  }

  @Override
  public int hashCode() {
    // Visibility is part of identity, so a shown and a hidden column on the same field differ,
    // matching equals.
    return super.hashCode() + (visible ? 1 : 0);
  }

  @Override
  public boolean equals(final Object obj) {
    if (this == obj) {
      return true;
    }
    if (!(obj instanceof Column)) {
      return false;
    }
    Column rhs = (Column) obj;
    return super.equals(obj) && visible == rhs.visible;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    appendForToString(sb, getField(), getAlias());

    return visible ? sb.append(" (show)").toString() : sb.append(" (hide)").toString();
  }

  public static Column column(String field) {
    return new Column(field, null, true);
  }

  public static Column column(String field, boolean visible) {
    return new Column(field, null, visible);
  }

  public static Column column(String field, String alias) {
    return new Column(field, alias, true);
  }

  public static Column column(String field, String alias, boolean visible) {
    return new Column(field, alias, visible);
  }

  @Override
  public Map<String, Object> toJsonMap() {
    Map<String, Object> jsonMap = super.toJsonMap();
    // Always written as a Boolean because fromJsonMap unboxes it and throws NullPointerException
    // when it is absent.
    jsonMap.put("visible", this.visible);
    return jsonMap;
  }

  public static Column fromJsonMap(Map<String, Object> jsonMap) {
    String field = (String) jsonMap.get("field");
    String alias = (String) jsonMap.get("alias");
    boolean visible = (boolean) jsonMap.get("visible");
    return new Column(field, alias, visible);
  }
}
