/*
 * Compares variant values by unwrapping each TypedValue, looking up the type it actually holds,
 * and comparing the inner values with the handler for the left inner type.
 */
package com.talsatra.dl.cdt.comparison;

import com.appiancorp.suiteapi.type.Datatype;
import com.appiancorp.suiteapi.type.TypedValue;

import javax.annotation.Nonnull;

class VariantHandler extends ComparisonHandler {
  @Override
  public int compare0(ComparisonHandlerContext ctx, Datatype dt, @Nonnull Object left, @Nonnull Object right) {
    TypedValue leftValue = (TypedValue) left;
    TypedValue rightValue = (TypedValue) right;

    Datatype leftValueDt = ctx.dtp().getType(leftValue.getInstanceType());
    Datatype rightValueDt = ctx.dtp().getType(rightValue.getInstanceType());

    ComparisonHandler propHandler = ComparisonHandlerResolver.resolve(leftValue.getInstanceType(), ctx.dtp());
    // Both inner types are passed, so compare orders inner values of different types by id before
    // any handler casts them.
    return propHandler.compare(ctx, leftValueDt, leftValue.getValue(), rightValueDt, rightValue.getValue());
  }
}
