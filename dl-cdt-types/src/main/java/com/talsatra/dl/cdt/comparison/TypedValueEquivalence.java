/*
 * Treats two TypedValues as equivalent when the comparator returns 0 for them, so equivalence
 * follows type and content; the hash comes from the TypedValue's own hashCode.
 */
package com.talsatra.dl.cdt.comparison;

import com.appiancorp.suiteapi.type.TypedValue;
import com.appiancorp.type.ExtendedDataTypeProvider;
import com.google.common.base.Equivalence;

import javax.annotation.Nonnull;

/**
 * Equivalence for TypedValue instances.
 */
public class TypedValueEquivalence extends Equivalence<TypedValue> {
  private final TypedValueComparator cmp;

  public TypedValueEquivalence(ExtendedDataTypeProvider dtp) {
    this.cmp = new TypedValueComparator(dtp);
  }

  @Override
  protected boolean doEquivalent(@Nonnull TypedValue a, @Nonnull TypedValue b) {
    return this.cmp.compare(a, b) == 0;
  }

  @Override
  protected int doHash(@Nonnull TypedValue typedValue) {
    return typedValue.hashCode();
  }
}
