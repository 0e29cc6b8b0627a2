// Small replacement for an external package that no registry serves, written from this project's
// callers.
package com.appiancorp.type.json;

import com.appiancorp.type.ExtendedDataTypeProvider;

/**
 * Options of a JSON conversion: the type provider that resolves "#t" hints and datatype ids.
 *
 * <p>The other options change nothing and return this context: times are never rounded (always
 * milliseconds), and a schema written by JsonDatatypes uses only bootstrap descriptor types, so it
 * reads back without an embedded schema whatever the ids of the described types.
 */
public class JsonContext {
  private final ExtendedDataTypeProvider dtProvider;

  public JsonContext(ExtendedDataTypeProvider dtProvider) {
    this.dtProvider = dtProvider;
  }

  ExtendedDataTypeProvider getDtProvider() {
    return dtProvider;
  }

  public JsonContext noTimeRounding() {
    return this;
  }

  public JsonContext embedSchema() {
    return this;
  }

  public JsonContext excludeSystemTypesFromSchema() {
    return this;
  }

  public JsonContext includeTypesWithNegativeIdsInSchema() {
    return this;
  }
}
