/*
 * Returns the fixed Elasticsearch boolean field mapping, whatever datatype or context is passed
 * in.
 */
package com.talsatra.dl.repo.es.schema;

import com.appiancorp.suiteapi.type.Datatype;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

public class BooleanSchemaGenerator extends PrimitiveSchemaGenerator {
  @Override
  public Map<String, Object> map(Datatype dt, SchemaGeneratorContext ctx) {
    return ImmutableMap.of("type", EsType.BOOLEAN.getName());
  }
}
