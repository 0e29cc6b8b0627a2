// Small replacement for an external package that no registry serves, written from this project's
// callers.
package com.appiancorp.type;

import com.appiancorp.suiteapi.type.Datatype;
import com.appiancorp.suiteapi.type.exceptions.InvalidTypeException;

/**
 * Maps any datatype to what its system ancestor maps to. Subclasses map system type ids only.
 */
public abstract class TypeMappingResolver<T> {

  protected TypeMappingResolver() {
  }

  /**
   * The mapping of a system type id, or null when the id is not mapped.
   */
  protected abstract T getSystemTypeMapping(Long datatypeId, ExtendedDataTypeProvider dtProvider)
      throws InvalidTypeException;

  /**
   * Walks the base chain (an extended record to its base record and on to RECORD, a list type to
   * LIST), then tries the foundation; null when nothing on the way is mapped.
   */
  public T getTypeMapping(Long datatypeId, ExtendedDataTypeProvider dtProvider) {
    Long id = datatypeId;
    while (true) {
      T mapping = getSystemTypeMapping(id, dtProvider);
      if (mapping != null) {
        return mapping;
      }
      Datatype dt = dtProvider.getType(id);
      if (dt.getBase() == null || dt.getBase().equals(id)) {
        Long foundation = dt.getFoundation();
        return foundation == null || foundation.equals(id) ? null : getSystemTypeMapping(foundation, dtProvider);
      }
      id = dt.getBase();
    }
  }
}
