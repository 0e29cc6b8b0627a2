/*
 * Orders two records held as arrays of field values, field by field in the order of the type's
 * instance properties, and stops at the first field that differs.
 */
package com.talsatra.dl.cdt.comparison;

import com.appiancorp.suiteapi.type.Datatype;
import com.appiancorp.suiteapi.type.NamedTypedValue;

import javax.annotation.Nonnull;

class RecordHandler extends ComparisonHandler {
  @Override
  public int compare0(ComparisonHandlerContext ctx, Datatype dt, @Nonnull Object left, @Nonnull Object right) {
    Object[] leftValue = (Object[]) left;
    Object[] rightValue = (Object[]) right;

    NamedTypedValue[] props = dt.getInstanceProperties();
    for (int i = 0; i < props.length; i++) {
      Datatype propDt = ctx.dtp().getType(props[i].getInstanceType());

      ComparisonHandler propHandler = ComparisonHandlerResolver.resolve(propDt.getId(), ctx.dtp());
      // Index i must match the i-th property in both arrays, and each field uses the handler for
      // its own declared type.
      int propResult = propHandler.compare(ctx, propDt, leftValue[i], propDt, rightValue[i]);
      if (propResult != 0) {
        return propResult;
      }
    }

    return 0;
  }
}
