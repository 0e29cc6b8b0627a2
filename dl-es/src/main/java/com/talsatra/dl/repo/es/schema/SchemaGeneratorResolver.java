/*
 * Finds the schema generator for a datatype id using a static table of generators keyed by
 * built-in type ids. The table is exposed to the inherited TypeMappingResolver lookup through
 * getSystemTypeMapping. Callers use the static methods, which share one private instance and turn
 * a null result into an IllegalArgumentException.
 */
package com.talsatra.dl.repo.es.schema;

import com.appiancorp.suiteapi.type.Datatype;
import com.appiancorp.suiteapi.type.exceptions.InvalidTypeException;
import com.appiancorp.type.TalsatraTypeLong;
import com.appiancorp.type.ExtendedDataTypeProvider;
import com.appiancorp.type.TypeMappingResolver;
import com.google.common.collect.Maps;

import java.util.Map;

public final class SchemaGeneratorResolver extends TypeMappingResolver<SchemaGenerator> {

  /**
   * Filled once in the static block and only read afterwards, so one generator object of each kind
   * serves every lookup.
   */
  private static final Map<Long, SchemaGenerator> schemaGenerators;

  static {
    schemaGenerators = Maps.newHashMap();
    schemaGenerators.put(TalsatraTypeLong.INTEGER, new LongSchemaGenerator());
    schemaGenerators.put(TalsatraTypeLong.DOUBLE, new DoubleSchemaGenerator());
    schemaGenerators.put(TalsatraTypeLong.STRING, new StringSchemaGenerator());
    schemaGenerators.put(TalsatraTypeLong.BOOLEAN, new BooleanSchemaGenerator());
    schemaGenerators.put(TalsatraTypeLong.TIMESTAMP, new TimestampSchemaGenerator());
    schemaGenerators.put(TalsatraTypeLong.DATE, new DateSchemaGenerator());
    schemaGenerators.put(TalsatraTypeLong.TIME, new TimeSchemaGenerator());
    schemaGenerators.put(TalsatraTypeLong.RECORD, new RecordSchemaGenerator());
    schemaGenerators.put(TalsatraTypeLong.LIST, new ListSchemaGenerator());
  }

  /**
   * The only instance, since the constructor is private.
   */
  private static final SchemaGeneratorResolver INSTANCE = new SchemaGeneratorResolver();

  private SchemaGeneratorResolver() {
  }

  public static SchemaGenerator getSchemaGenerator(Long datatypeId, ExtendedDataTypeProvider dtProvider) {
    SchemaGenerator schemaGenerator = INSTANCE.getTypeMapping(datatypeId, dtProvider);
    // A null result means no generator matched the id, so callers never receive null.
    if (schemaGenerator == null) {
      throw new IllegalArgumentException("Schema generator not found for data type id " + datatypeId);
    }
    return schemaGenerator;
  }

  public static SchemaGenerator getSchemaGenerator(Datatype dt, ExtendedDataTypeProvider dtProvider) {
    // Resolves by the datatype's own id, not its element type.
    return getSchemaGenerator(dt.getId(), dtProvider);
  }

  @Override
  protected SchemaGenerator getSystemTypeMapping(Long datatypeId, ExtendedDataTypeProvider dtProvider)
    throws InvalidTypeException {
    // Returns null for any id that has no entry in the table.
    return schemaGenerators.get(datatypeId);
  }
}
