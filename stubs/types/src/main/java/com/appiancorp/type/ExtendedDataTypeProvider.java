// Small replacement for an external package that no registry serves, written from this project's
// callers.
package com.appiancorp.type;

import com.appiancorp.suiteapi.type.Datatype;
import com.appiancorp.suiteapi.type.exceptions.InvalidTypeException;

import javax.xml.namespace.QName;

/**
 * Looks up datatypes by id or qualified name. Lookups must be safe while types are added.
 */
public interface ExtendedDataTypeProvider {

  /**
   * @throws InvalidTypeException for an unknown id
   */
  Datatype getType(Long id) throws InvalidTypeException;

  /**
   * Same as {@link #getType(Long)}.
   */
  Datatype getTypeSafe(Long id) throws InvalidTypeException;

  /**
   * @throws InvalidTypeException for an unknown name
   */
  Datatype getTypeByQualifiedName(QName qualifiedName) throws InvalidTypeException;
}
