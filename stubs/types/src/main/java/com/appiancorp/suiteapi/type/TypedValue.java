// Small replacement for an external package that no registry serves, written from this project's
// callers.
package com.appiancorp.suiteapi.type;

import java.util.Arrays;
import java.util.Objects;

/**
 * A value with the id of its datatype. Records and lists hold an Object[], a dictionary a
 * Map<TypedValue, TypedValue>, a variant a TypedValue. Equality is by type and value, deep for
 * arrays.
 */
public class TypedValue {
  private final Long instanceType;
  private final Object value;

  public TypedValue(Long instanceType, Object value) {
    this.instanceType = instanceType;
    this.value = value;
  }

  public Long getInstanceType() {
    return instanceType;
  }

  public Object getValue() {
    return value;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    TypedValue that = (TypedValue) o;
    return Objects.equals(instanceType, that.instanceType) && Objects.deepEquals(value, that.value);
  }

  @Override
  public int hashCode() {
    return Arrays.deepHashCode(new Object[] {instanceType, value});
  }

  @Override
  public String toString() {
    return "TypedValue[type=" + instanceType + ", value=" + Arrays.deepToString(new Object[] {value}) + "]";
  }
}
