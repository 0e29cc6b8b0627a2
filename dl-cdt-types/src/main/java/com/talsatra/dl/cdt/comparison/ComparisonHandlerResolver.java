/*
 * Maps a datatype id to its comparison handler through one private instance, whose system-type
 * lookup reads a fixed table filled once when the class loads. The seven primitive ids share one
 * stateless handler, while the record, list, dictionary and variant ids each get their own.
 * resolve throws instead of returning null, so callers can use the handler it returns directly.
 */
package com.talsatra.dl.cdt.comparison;

import com.appiancorp.type.TalsatraTypeLong;
import com.appiancorp.type.ExtendedDataTypeProvider;
import com.appiancorp.type.TypeMappingResolver;
import com.google.common.collect.Maps;

import java.util.Map;

class ComparisonHandlerResolver extends TypeMappingResolver<ComparisonHandler> {
  static ComparisonHandler resolve(Long dtId, ExtendedDataTypeProvider dtp) {
    ComparisonHandler c = INSTANCE.getTypeMapping(dtId, dtp);
    // A null mapping fails here, with the id in the message, instead of causing a
    // NullPointerException later in the caller.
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
    return handlers.get(datatypeId);
  }

  private static final Map<Long, ComparisonHandler> handlers = Maps.newHashMap();

  static {
    ComparisonHandler defaultPrimitiveHandler = new DefaultPrimitiveHandler();
    handlers.put(TalsatraTypeLong.STRING, defaultPrimitiveHandler);
    handlers.put(TalsatraTypeLong.BOOLEAN, defaultPrimitiveHandler);
    handlers.put(TalsatraTypeLong.INTEGER, defaultPrimitiveHandler);
    handlers.put(TalsatraTypeLong.DOUBLE, defaultPrimitiveHandler);
    handlers.put(TalsatraTypeLong.TIMESTAMP, defaultPrimitiveHandler);
    handlers.put(TalsatraTypeLong.DATE, defaultPrimitiveHandler);
    handlers.put(TalsatraTypeLong.TIME, defaultPrimitiveHandler);
    handlers.put(TalsatraTypeLong.RECORD, new RecordHandler());
    handlers.put(TalsatraTypeLong.LIST, new ListHandler());
    handlers.put(TalsatraTypeLong.DICTIONARY, new DictionaryHandler());
    handlers.put(TalsatraTypeLong.VARIANT, new VariantHandler());
  }
}
