/*
 * Holds the datatype provider that handlers use to look up item, property and variant types while
 * a comparison recurses, and is passed unchanged into every nested call.
 */
package com.talsatra.dl.cdt.comparison;

import com.appiancorp.type.ExtendedDataTypeProvider;
import com.google.common.base.MoreObjects;

import java.util.Objects;

class ComparisonHandlerContext {
  private final ExtendedDataTypeProvider dtp;

  public ComparisonHandlerContext(ExtendedDataTypeProvider dtp) {
    this.dtp = Objects.requireNonNull(dtp);
  }

  public ExtendedDataTypeProvider dtp() {
    return this.dtp;
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
      .add("dtp", this.dtp)
      .toString();
  }
}
