/*
 * Compares two non-null primitive values by their natural order, choosing the branch from the
 * runtime class of the left value and casting the right value to that same class.
 */
package com.talsatra.dl.cdt.comparison;

import com.appiancorp.suiteapi.type.Datatype;

import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;

import javax.annotation.Nonnull;

class DefaultPrimitiveHandler extends ComparisonHandler {
  @Override
  public int compare0(ComparisonHandlerContext ctx, Datatype dt, @Nonnull Object left, @Nonnull Object right) {
    // compare has already matched the type ids, so the right value is expected to share the left
    // value's class; if it does not, the cast throws ClassCastException.
    if (left instanceof String) {
      return ((String) left).compareTo((String) right);
    } else if (left instanceof Long) {
      return ((Long) left).compareTo((Long) right);
    } else if (left instanceof Boolean) {
      return ((Boolean) left).compareTo((Boolean) right);
    } else if (left instanceof Double) {
      return ((Double) left).compareTo((Double) right);
    } else if (left instanceof Timestamp) {
      return ((Timestamp) left).compareTo((Timestamp) right);
    } else if (left instanceof Time) {
      return ((Time) left).compareTo((Time) right);
    } else if (left instanceof Date) {
      return ((Date) left).compareTo((Date) right);
    } else if (left instanceof Integer) {
      return ((Integer) left).compareTo((Integer) right);
    }
    // Any class not listed above ends here, and the message carries both values and the context.
    throw new IllegalStateException("Invalid type \"" + left.getClass().getName() + "\" for primitive value: " + left + ", " + right + ". " + ctx);
  }
}
