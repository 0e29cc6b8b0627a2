/*
 * Base for per-type comparisons: compare orders by datatype id first, then puts null before
 * non-null, and passes only two non-null values of one type to compare0.
 */
package com.talsatra.dl.cdt.comparison;

import com.appiancorp.suiteapi.type.Datatype;

import javax.annotation.Nonnull;

abstract class ComparisonHandler {
  final int compare(ComparisonHandlerContext ctx, Datatype leftDt, Object left, Datatype rightDt, Object right) {
    // Values of different types never reach compare0; the order of their ids alone decides the
    // result.
    if (!leftDt.getId().equals(rightDt.getId())) {
      return leftDt.getId().compareTo(rightDt.getId());
    }

    // null sorts before non-null.
    if (left == null && right == null) {
      return 0;
    } else if (left == null) {
      return -1;
    } else if (right == null) {
      return 1;
    }
    return compare0(ctx, leftDt, left, right);
  }

  abstract int compare0(ComparisonHandlerContext ctx, Datatype dt, @Nonnull Object left, @Nonnull Object right);
}
