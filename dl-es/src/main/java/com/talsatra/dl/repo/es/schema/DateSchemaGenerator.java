/*
 * Returns a fixed Elasticsearch date field mapping, parsed as year-month-day plus a zone offset,
 * whatever datatype or context is passed.
 */
package com.talsatra.dl.repo.es.schema;

import com.appiancorp.suiteapi.type.Datatype;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

public class DateSchemaGenerator extends PrimitiveSchemaGenerator {
  @Override
  public Map<String, Object> map(Datatype dt, SchemaGeneratorContext ctx) {
    return ImmutableMap.of("type", EsType.DATE.getName(), "format", "yyyy-MM-ddXXX");
  }
}
