/*
 * Provides one shared Guava Function that wraps each TypedValue in an upsert modification, for use
 * with Guava transforms over values.
 */
package com.talsatra.dl.repo.cdt;

import com.talsatra.dl.repo.Mod;
import com.talsatra.dl.repo.ModUpsert;
import com.talsatra.dl.repo.Mods;
import com.appiancorp.suiteapi.type.Datatype;
import com.appiancorp.suiteapi.type.TypedValue;
import com.google.common.base.Function;

public final class CdtMods {

  private CdtMods() {
    super();
  }

  /**
   * The function keeps no state, so one static instance is handed to every caller.
   */
  private static final Function<TypedValue, Mod<Datatype, TypedValue, TypedValue>> toModUpsert = new Function<TypedValue, Mod<Datatype, TypedValue, TypedValue>>() {
    @Override
    public ModUpsert<Datatype, TypedValue, TypedValue> apply(final TypedValue input) {
      return Mods.upsert(input);
    }
  };

  public static Function<TypedValue, Mod<Datatype, TypedValue, TypedValue>> toModUpsert() {
    return toModUpsert;
  }
}
