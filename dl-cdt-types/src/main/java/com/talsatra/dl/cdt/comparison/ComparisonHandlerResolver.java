package com.talsatra.dl.cdt.comparison;

import com.appiancorp.type.TalsatraTypeLong;
import com.appiancorp.type.ExtendedDataTypeProvider;
import com.appiancorp.type.TypeMappingResolver;
import com.google.common.collect.Maps;

import java.util.Map;

class ComparisonHandlerResolver extends TypeMappingResolver<ComparisonHandler> {
  /**
   * Throws rather than returning null, so callers use the handler directly. An unmapped type id
   * fails the whole comparison.
   */
  static ComparisonHandler resolve(Long dtId, ExtendedDataTypeProvider dtp) {
    ComparisonHandler c = INSTANCE.getTypeMapping(dtId, dtp);
    if (null == c) {
      throw new IllegalArgumentException("Converter not found for type id " + dtId);
    }
    return c;
  }

  private static final ComparisonHandlerResolver INSTANCE = new ComparisonHandlerResolver();

  private ComparisonHandlerResolver() {
  }

  @Override
  protected ComparisonHandler getSystemTypeMapping(Long datatypeId, ExtendedDataTypeProvider dtProvider) {
    // System type ids that are not put in the map below give null here.
    return converters.get(datatypeId);
  }

  private static final Map<Long, ComparisonHandler> converters = Maps.newHashMap();

  static {
    // One instance serves all seven primitive types because it dispatches on the value's Java
    // class, not on the datatype.
    ComparisonHandler defaultPrimitiveHandler = new DefaultPrimitiveHandler();
    converters.put(TalsatraTypeLong.STRING, defaultPrimitiveHandler);
    converters.put(TalsatraTypeLong.BOOLEAN, defaultPrimitiveHandler);
    converters.put(TalsatraTypeLong.INTEGER, defaultPrimitiveHandler);
    converters.put(TalsatraTypeLong.DOUBLE, defaultPrimitiveHandler);
    converters.put(TalsatraTypeLong.TIMESTAMP, defaultPrimitiveHandler);
    converters.put(TalsatraTypeLong.DATE, defaultPrimitiveHandler);
    converters.put(TalsatraTypeLong.TIME, defaultPrimitiveHandler);
    // The map is filled once during class initialisation and never changed, so concurrent lookups
    // need no locking.
    converters.put(TalsatraTypeLong.RECORD, new RecordHandler());
    converters.put(TalsatraTypeLong.LIST, new ListHandler());
    converters.put(TalsatraTypeLong.DICTIONARY, new DictionaryHandler());
    converters.put(TalsatraTypeLong.VARIANT, new VariantHandler());
  }
}
