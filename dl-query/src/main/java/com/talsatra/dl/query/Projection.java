package com.talsatra.dl.query;

import java.util.List;
import java.util.Map;

/**
 * A projection represents the columns in a select statement.
 *
 * @param <T>
 *          Column type
 */
public interface Projection<T extends Column> extends Cloneable {

  List<T> getColumns();

  /**
   * Redeclared as public and returning Projection, so callers need no cast and no
   * CloneNotSupportedException handling.
   */
  Projection<T> clone();

  Map<String, Object> toJsonMap();

}
