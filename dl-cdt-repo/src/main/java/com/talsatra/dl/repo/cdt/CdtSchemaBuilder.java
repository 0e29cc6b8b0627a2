/*
 * Specializes the generic schema builder to Appian Datatype and offers one-call factories that
 * build a Schema from entities, optionally with extra datatypes.
 */
package com.talsatra.dl.repo.cdt;

import com.talsatra.dl.repo.Entity;
import com.talsatra.dl.repo.Schema;
import com.appiancorp.suiteapi.type.Datatype;

public class CdtSchemaBuilder extends Schema.Builder<Datatype> {

  protected CdtSchemaBuilder() {
    super();
  }

  public static CdtSchemaBuilder make() {
    return new CdtSchemaBuilder();
  }

  @SafeVarargs
  public static Schema<Datatype> schema(final Entity<Datatype>... entities) {
    return make().addEntities(entities).build();
  }

  public static Schema<Datatype> schema(final Iterable<Entity<Datatype>> entities) {
    return make().addEntities(entities).build();
  }

  /**
   * Both iterables go to one fresh builder, types first and then entities, before build.
   */
  public static Schema<Datatype> schema(final Iterable<Datatype> dts, final Iterable<Entity<Datatype>> entities) {
    return make().addTypes(dts).addEntities(entities).build();
  }
}
