/*
 * Upsert mod carrying one typed value, with JSON map conversion in both directions; the map holds
 * only modType and the encoded value.
 */
package com.talsatra.dl.repo.cdt;

import com.talsatra.dl.repo.ModUpsert;
import com.appiancorp.suiteapi.type.Datatype;
import com.appiancorp.suiteapi.type.TypedValue;
import com.appiancorp.type.ExtendedDataTypeProvider;
import com.appiancorp.type.json.JsonContext;
import com.appiancorp.type.json.JsonConverter;

import java.util.LinkedHashMap;
import java.util.Map;

public class CdtModUpsert extends ModUpsert<Datatype, TypedValue, TypedValue> implements CdtMod {

  public CdtModUpsert(TypedValue value) {
    super(value);
  }

  @Override
  public Map<String, Object> toJsonMap(ExtendedDataTypeProvider dtp) {
    JsonContext ctx = new JsonContext(dtp);
    Map<String, Object> jsonMap = new LinkedHashMap<>();
    jsonMap.put("modType", getClass().getSimpleName());
    // No separate type key is written, so fromJsonMap rebuilds the TypedValue from the encoded
    // value and the provider context alone.
    jsonMap.put("value", JsonConverter.toJson(getValue(), ctx));
    return jsonMap;
  }

  public static CdtModUpsert fromJsonMap(Map<String, Object> jsonMap, ExtendedDataTypeProvider dtp) {
    JsonContext ctx = new JsonContext(dtp);
    String value = (String) jsonMap.get("value");
    TypedValue valueTv = JsonConverter.fromJson(value, ctx);
    return new CdtModUpsert(valueTv);
  }

}
