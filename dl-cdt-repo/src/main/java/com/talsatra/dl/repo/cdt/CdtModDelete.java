/*
 * Delete mod naming the target datatype and the id to remove, converting to and from a JSON map.
 * The modType key is written but not read back here; CdtPersistRequest uses it to pick this
 * class's fromJsonMap.
 */
package com.talsatra.dl.repo.cdt;

import com.talsatra.dl.repo.ModDelete;
import com.appiancorp.suiteapi.type.Datatype;
import com.appiancorp.suiteapi.type.TypedValue;
import com.appiancorp.type.ExtendedDataTypeProvider;
import com.appiancorp.type.json.JsonContext;
import com.appiancorp.type.json.JsonConverter;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.namespace.QName;

public class CdtModDelete extends ModDelete<Datatype, TypedValue, TypedValue> implements CdtMod{

  public CdtModDelete(Datatype from, TypedValue id) {
    super(from, id);
  }

  @Override
  public Map<String, Object> toJsonMap(ExtendedDataTypeProvider dtp) {
    JsonContext ctx = new JsonContext(dtp);
    Map<String, Object> jsonMap = new LinkedHashMap<>();
    jsonMap.put("modType", getClass().getSimpleName());
    // The type is stored by qualified name so that fromJsonMap can rebuild it with QName.valueOf
    // and the provider lookup.
    jsonMap.put("fromQName", getFrom().getQualifiedName().toString());
    jsonMap.put("id", JsonConverter.toJson(getId(), ctx));
    return jsonMap;
  }

  public static CdtModDelete fromJsonMap(Map<String, Object> jsonMap, ExtendedDataTypeProvider dtp) {
    JsonContext ctx = new JsonContext(dtp);
    QName fromQName = QName.valueOf((String) jsonMap.get("fromQName"));
    Datatype from = dtp.getTypeByQualifiedName(fromQName);
    // The id is read back as a String and decoded with a context built from the same kind of
    // provider that encoded it.
    String id = (String) jsonMap.get("id");
    TypedValue idTv = JsonConverter.fromJson(id, ctx);
    return new CdtModDelete(from, idTv);
  }

}
