/*
 * Orders two arrays of one item type, shorter first, then element by element with the handler
 * resolved for that item type.
 */
package com.talsatra.dl.cdt.comparison;

import com.appiancorp.suiteapi.type.Datatype;

import javax.annotation.Nonnull;

class ListHandler extends ComparisonHandler {
  @Override
  public int compare0(ComparisonHandlerContext ctx, Datatype dt, @Nonnull Object left, @Nonnull Object right) {
    Object[] leftValue = (Object[]) left;
    Object[] rightValue = (Object[]) right;

    if (leftValue.length != rightValue.length) {
      return Integer.valueOf(leftValue.length).compareTo(rightValue.length);
    }

    // The item type and its handler are resolved once before the loop, and each element, null
    // included, goes through compare, which puts null first.
    Datatype itemDt = ctx.dtp().getType(dt.getTypeof());
    ComparisonHandler propHandler = ComparisonHandlerResolver.resolve(itemDt.getId(), ctx.dtp());

    for (int i = 0; i < leftValue.length; i++) {
      int itemResult = propHandler.compare(ctx, itemDt, leftValue[i], itemDt, rightValue[i]);
      if (itemResult != 0) {
        return itemResult;
      }
    }

    return 0;
  }
}
