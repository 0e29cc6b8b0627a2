// Small replacement for an external package that no registry serves, written from this project's
// callers.
package com.appiancorp.type.json;

import com.appiancorp.common.xml.XsdLexicalValueConverter;
import com.appiancorp.suiteapi.type.Datatype;
import com.appiancorp.suiteapi.type.NamedTypedValue;
import com.appiancorp.suiteapi.type.TypedValue;
import com.appiancorp.type.ExtendedDataTypeProvider;
import com.appiancorp.type.TalsatraTypeLong;

import java.lang.reflect.Array;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

/**
 * Converts TypedValues to JSON and back. The top level is always a map whose "#t" is the qualified
 * name of the value's type. A record puts one key per field next to it; any other value sits under
 * "#v". Inside, records are maps, lists are Lists, integers Longs, booleans JSON booleans, dates,
 * times and timestamps UTC strings ("2020-01-02Z", "03:04:05.678Z", "2020-01-02T03:04:05.678Z");
 * other values (strings, doubles) are written as they are. Reading goes by the declared type and
 * ignores keys that are not fields. Dictionary and variant values are not converted.
 */
public final class JsonConverter {
  private static final String TYPE_KEY = "#t";
  private static final String VALUE_KEY = "#v";
  private static final DateTimeFormatter DATE_FORMAT = utc("uuuu-MM-dd'Z'");
  private static final DateTimeFormatter TIME_FORMAT = utc("HH:mm:ss.SSS'Z'");
  private static final DateTimeFormatter TIMESTAMP_FORMAT = utc("uuuu-MM-dd'T'HH:mm:ss.SSS'Z'");

  private JsonConverter() {
  }

  public static String toJson(TypedValue tv, JsonContext ctx) {
    return JsonObject.toString(toJsonObject(tv, ctx));
  }

  @SuppressWarnings("unchecked")
  public static TypedValue fromJson(String json, JsonContext ctx) {
    return fromJsonObject((Map<String, Object>) JsonObject.newJsonObject(json), ctx);
  }

  /**
   * A mutable map (LinkedHashMap), as are the maps nested in it.
   */
  public static Object toJsonObject(TypedValue tv, JsonContext ctx) {
    return toJsonMap(tv, ctx.getDtProvider());
  }

  public static TypedValue fromJsonObject(Map<String, Object> json, JsonContext ctx) {
    return fromJsonMap(json, ctx.getDtProvider());
  }

  private static Map<String, Object> toJsonMap(TypedValue tv, ExtendedDataTypeProvider dtp) {
    Datatype dt = dtp.getType(tv.getInstanceType());
    Map<String, Object> json = new LinkedHashMap<>();
    json.put(TYPE_KEY, dt.getQualifiedName().toString());
    if (dt.isRecordType() && tv.getValue() != null) {
      json.putAll(recordToJson(dt, tv.getValue(), dtp));
    } else {
      json.put(VALUE_KEY, toJsonValue(dt, tv.getValue(), dtp));
    }
    return json;
  }

  private static TypedValue fromJsonMap(Map<String, Object> json, ExtendedDataTypeProvider dtp) {
    Datatype dt = dtp.getTypeByQualifiedName(QName.valueOf((String) json.get(TYPE_KEY)));
    Object value = dt.isRecordType() && !json.containsKey(VALUE_KEY)
        ? recordFromJson(dt, json, dtp)
        : fromJsonValue(dt, json.get(VALUE_KEY), dtp);
    return new TypedValue(dt.getId(), value);
  }

  private static Map<String, Object> recordToJson(Datatype dt, Object value, ExtendedDataTypeProvider dtp) {
    NamedTypedValue[] fields = dt.getInstanceProperties();
    Map<String, Object> json = new LinkedHashMap<>();
    for (int i = 0; i < fields.length; i++) {
      // A repeated field name keeps the first field's value.
      if (!json.containsKey(fields[i].getName())) {
        Datatype fieldDt = dtp.getType(fields[i].getInstanceType());
        json.put(fields[i].getName(), toJsonValue(fieldDt, Array.get(value, i), dtp));
      }
    }
    return json;
  }

  private static Object[] recordFromJson(Datatype dt, Map<String, Object> json, ExtendedDataTypeProvider dtp) {
    NamedTypedValue[] fields = dt.getInstanceProperties();
    Object[] value = new Object[fields.length];
    for (int i = 0; i < fields.length; i++) {
      value[i] = fromJsonValue(dtp.getType(fields[i].getInstanceType()), json.get(fields[i].getName()), dtp);
    }
    return value;
  }

  private static Object toJsonValue(Datatype dt, Object value, ExtendedDataTypeProvider dtp) {
    if (value == null) {
      return null;
    }
    if (dt.isListType()) {
      Datatype itemDt = dtp.getType(dt.getTypeof());
      List<Object> items = new ArrayList<>();
      for (int i = 0; i < Array.getLength(value); i++) {
        items.add(toJsonValue(itemDt, Array.get(value, i), dtp));
      }
      return items;
    }
    if (dt.isRecordType()) {
      return recordToJson(dt, value, dtp);
    }
    Long kind = dt.getFoundation();
    if (TalsatraTypeLong.BOOLEAN.equals(kind)) {
      return (Long) value != 0;
    } else if (TalsatraTypeLong.DATE.equals(kind)) {
      return DATE_FORMAT.format(Instant.ofEpochMilli(((java.util.Date) value).getTime()));
    } else if (TalsatraTypeLong.TIME.equals(kind)) {
      return TIME_FORMAT.format(Instant.ofEpochMilli(((java.util.Date) value).getTime()));
    } else if (TalsatraTypeLong.TIMESTAMP.equals(kind)) {
      return TIMESTAMP_FORMAT.format(Instant.ofEpochMilli(((java.util.Date) value).getTime()));
    }
    return value;
  }

  @SuppressWarnings("unchecked")
  private static Object fromJsonValue(Datatype dt, Object json, ExtendedDataTypeProvider dtp) {
    if (json == null) {
      return null;
    }
    if (dt.isListType()) {
      Datatype itemDt = dtp.getType(dt.getTypeof());
      List<Object> items = (List<Object>) json;
      Object[] value = new Object[items.size()];
      for (int i = 0; i < value.length; i++) {
        value[i] = fromJsonValue(itemDt, items.get(i), dtp);
      }
      return value;
    }
    if (dt.isRecordType()) {
      return recordFromJson(dt, (Map<String, Object>) json, dtp);
    }
    Long kind = dt.getFoundation();
    if (TalsatraTypeLong.BOOLEAN.equals(kind)) {
      return (Boolean) json ? 1L : 0L;
    } else if (TalsatraTypeLong.INTEGER.equals(kind)) {
      return ((Number) json).longValue();
    } else if (TalsatraTypeLong.DATE.equals(kind)) {
      return XsdLexicalValueConverter.convertFromXsdLexicalDate((String) json);
    } else if (TalsatraTypeLong.TIME.equals(kind)) {
      return XsdLexicalValueConverter.convertFromXsdLexicalTimeNoRounding((String) json);
    } else if (TalsatraTypeLong.TIMESTAMP.equals(kind)) {
      return XsdLexicalValueConverter.convertFromXsdLexicalDateTimeNoRounding((String) json);
    }
    return json;
  }

  private static DateTimeFormatter utc(String pattern) {
    return DateTimeFormatter.ofPattern(pattern).withZone(ZoneOffset.UTC);
  }
}
