// Small replacement for an external package that no registry serves, written from this project's
// callers.
package com.appiancorp.type;

/**
 * Maps any datatype to what its system ancestor maps to. Subclasses map system type ids only.
 */
public abstract class TypeMappingResolver<T> {

  protected TypeMappingResolver() {
  }

  /**
   * The mapping of a system type id, or null when the id is not mapped.
   */
  protected abstract T getSystemTypeMapping(Long datatypeId, ExtendedDataTypeProvider dtProvider);

  /**
   * Walks the base chain (an extended record to its base record and on to RECORD, a list type to
   * LIST) up to the first mapped id; null when the chain ends (a type that is its own base)
   * unmapped.
   */
  public T getTypeMapping(Long datatypeId, ExtendedDataTypeProvider dtProvider) {
    Long id = datatypeId;
    T mapping = getSystemTypeMapping(id, dtProvider);
    while (mapping == null) {
      Long base = dtProvider.getType(id).getBase();
      if (base.equals(id)) {
        return null;
      }
      id = base;
      mapping = getSystemTypeMapping(id, dtProvider);
    }
    return mapping;
  }
}
