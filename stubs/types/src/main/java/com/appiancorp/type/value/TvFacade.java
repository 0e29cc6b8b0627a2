// Small replacement for an external package that no registry serves, written from this project's
// callers.
package com.appiancorp.type.value;

import com.appiancorp.suiteapi.type.TypedValue;
import com.appiancorp.type.ExtendedDataTypeProvider;

import java.lang.reflect.Array;

/**
 * Facade over a TypedValue; the items of a list take the list type's item type.
 */
public final class TvFacade implements Facade<TypedValue> {
  private final TypedValue tv;
  private final ExtendedDataTypeProvider dtp;

  private TvFacade(TypedValue tv, ExtendedDataTypeProvider dtp) {
    this.tv = tv;
    this.dtp = dtp;
  }

  public static Facade<TypedValue> create(TypedValue tv, ExtendedDataTypeProvider dtp) {
    return new TvFacade(tv, dtp);
  }

  @Override
  public int count() {
    return Array.getLength(tv.getValue());
  }

  @Override
  public Facade<TypedValue> nth(int i) {
    Long itemType = dtp.getType(tv.getInstanceType()).getTypeof();
    return new TvFacade(new TypedValue(itemType, Array.get(tv.getValue(), i)), dtp);
  }

  @Override
  public TypedValue wrapped() {
    return tv;
  }
}
