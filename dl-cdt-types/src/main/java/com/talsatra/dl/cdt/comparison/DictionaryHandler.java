/*
 * Orders two maps of typed keys to typed values, first by entry count, then by their keys sorted
 * with a TypedValueComparator and compared pair by pair, and last by the values stored under those
 * sorted keys. The keys decide before any value is looked at.
 */
package com.talsatra.dl.cdt.comparison;

import com.appiancorp.suiteapi.type.Datatype;
import com.appiancorp.suiteapi.type.TypedValue;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

class DictionaryHandler extends ComparisonHandler {
  @Override
  public int compare0(ComparisonHandlerContext ctx, Datatype dt, @Nonnull Object left, @Nonnull Object right) {
    Map<TypedValue, TypedValue> leftValue = (Map<TypedValue, TypedValue>) left;
    Map<TypedValue, TypedValue> rightValue = (Map<TypedValue, TypedValue>) right;

    // A map with 2 entries sorts before a map with 3, whatever they contain.
    if (leftValue.size() != rightValue.size()) {
      return Integer.valueOf(leftValue.size()).compareTo(rightValue.size());
    }

    // sort key lists
    List<TypedValue> leftKeys = Lists.newArrayList(leftValue.keySet());
    List<TypedValue> rightKeys = Lists.newArrayList(rightValue.keySet());

    TypedValueComparator tvc = new TypedValueComparator(ctx.dtp());
    Collections.sort(leftKeys, tvc);
    Collections.sort(rightKeys, tvc);

    for (int i = 0; i < leftKeys.size(); i++) {
      int result = tvc.compare(leftKeys.get(i), rightKeys.get(i));
      if (result != 0) {
        return result;
      }
    }

    // This loop runs only when every sorted key pair compared equal, so the i-th left key and the
    // i-th right key pick the two values to compare.
    for (int i = 0; i < leftKeys.size(); i++) {
      TypedValue leftKey = leftKeys.get(i);
      TypedValue leftPropValue = leftValue.get(leftKey);

      TypedValue rightKey = rightKeys.get(i);
      TypedValue rightPropValue = rightValue.get(rightKey);

      int result = tvc.compare(leftPropValue, rightPropValue);
      if (result != 0) {
        return result;
      }
    }
    return 0;
  }
}
