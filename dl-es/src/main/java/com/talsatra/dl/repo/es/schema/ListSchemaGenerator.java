/*
 * Maps a list datatype to the schema of its element type, which it reads from getTypeof.
 */
package com.talsatra.dl.repo.es.schema;

import com.appiancorp.suiteapi.type.Datatype;

import java.util.Map;

public class ListSchemaGenerator extends SchemaGenerator {

  @Override
  public Map<String, Object> map(Datatype dt, SchemaGeneratorContext ctx) {
    Long typeOf = dt.getTypeof();
    // Throws IllegalArgumentException when no generator is known for the element type.
    SchemaGenerator schemaGenerator = SchemaGeneratorResolver.getSchemaGenerator(typeOf, ctx.getDtProvider());
    return schemaGenerator.map(typeOf, ctx);
  }
}
