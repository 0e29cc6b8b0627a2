/*
 * Public entry point that orders TypedValues: it looks up each side's datatype through the
 * provider and delegates to the handler for the left type, which recurses into lists, records,
 * dictionaries and variants through the same context.
 */
package com.talsatra.dl.cdt.comparison;

import com.appiancorp.suiteapi.type.Datatype;
import com.appiancorp.suiteapi.type.TypedValue;
import com.appiancorp.type.ExtendedDataTypeProvider;

import java.util.Comparator;

/**
 * Comparator for TypedValue instances.
 */
public class TypedValueComparator implements Comparator<TypedValue> {
  private final ComparisonHandlerContext ctx;

  public TypedValueComparator(ExtendedDataTypeProvider dtp) {
    this.ctx = new ComparisonHandlerContext(dtp);
  }

  @Override
  public int compare(TypedValue left, TypedValue right) {
    // A null TypedValue sorts first, the same way the handlers treat null inner values.
    if (null == left && null == right) {
      return 0;
    } else if (null == left) {
      return -1;
    } else if (null == right) {
      return 1;
    }
    Datatype leftDt = ctx.dtp().getType(left.getInstanceType());
    Object leftValue = left.getValue();

    Datatype rightDt = ctx.dtp().getType(right.getInstanceType());
    Object rightValue = right.getValue();

    ComparisonHandler handler = ComparisonHandlerResolver.resolve(leftDt.getId(), ctx.dtp());
    return handler.compare(ctx, leftDt, leftValue, rightDt, rightValue);
  }
}
