/*
 * Mod over datatypes and typed values that can also write itself as a JSON-ready map, resolving
 * types through a provider.
 */
package com.talsatra.dl.repo.cdt;

import com.talsatra.dl.repo.Mod;
import com.appiancorp.suiteapi.type.Datatype;
import com.appiancorp.suiteapi.type.TypedValue;
import com.appiancorp.type.ExtendedDataTypeProvider;

import java.util.Map;

public interface CdtMod extends Mod<Datatype, TypedValue, TypedValue> {
  Map<String, Object> toJsonMap(ExtendedDataTypeProvider dtp);

}
