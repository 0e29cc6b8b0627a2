/*
 * Maps timestamp datatypes to a date field accepting epoch milliseconds or the two named date-time
 * formats.
 */
package com.talsatra.dl.repo.es.schema;

import com.appiancorp.suiteapi.type.Datatype;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

public class TimestampSchemaGenerator extends PrimitiveSchemaGenerator {

  /**
   * One immutable map shared by every call.
   */
  static final ImmutableMap<String, Object> MAPPING = ImmutableMap.of(
      "type", EsType.DATE.getName(),
      "format", "epoch_millis||date_time||date_time_no_millis");

  @Override
  public Map<String, Object> map(Datatype dt, SchemaGeneratorContext ctx) {
    return MAPPING;
  }

}
