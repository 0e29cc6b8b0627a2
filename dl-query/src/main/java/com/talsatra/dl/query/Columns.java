/*
 * Holds a shared predicate that selects visible columns, and a helper that appends a " (show)" or
 * " (hide)" marker to a builder.
 */
package com.talsatra.dl.query;

import com.google.common.base.Predicate;

public final class Columns {

  public static final IsVisiblePredicate IS_VISIBLE = new IsVisiblePredicate();

  private Columns() {
  }

  public static StringBuilder appendForToString(StringBuilder sb, boolean isVisible) {
    // Returns the same builder it was given, so a caller can keep chaining appends.
    return isVisible ? sb.append(" (show)") : sb.append(" (hide)");
  }

  private static class IsVisiblePredicate implements Predicate<Column> {

    @Override
    public boolean apply(Column input) {
      return input.isVisible();
    }
  }
}
