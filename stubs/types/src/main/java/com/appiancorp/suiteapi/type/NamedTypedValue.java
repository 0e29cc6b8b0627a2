// Small replacement for an external package that no registry serves, written from this project's
// callers.
package com.appiancorp.suiteapi.type;

import java.util.Objects;

/**
 * A TypedValue with a name: a property of a datatype. Property definitions carry a null value.
 */
public class NamedTypedValue extends TypedValue {
  private final String name;

  public NamedTypedValue(Long instanceType) {
    this(null, instanceType);
  }

  public NamedTypedValue(String name, Long instanceType) {
    this(name, instanceType, null);
  }

  public NamedTypedValue(String name, Long instanceType, Object value) {
    super(instanceType, value);
    this.name = name;
  }

  public String getName() {
    return name;
  }

  public TypeRef getTypeRef() {
    return new TypeRef(getInstanceType());
  }

  @Override
  public boolean equals(Object o) {
    return super.equals(o) && Objects.equals(name, ((NamedTypedValue) o).name);
  }

  @Override
  public int hashCode() {
    return 31 * super.hashCode() + Objects.hashCode(name);
  }

  @Override
  public String toString() {
    return name + ":" + getInstanceType();
  }

  /**
   * Reference to the datatype of the property.
   */
  public static final class TypeRef {
    private final Long id;

    TypeRef(Long id) {
      this.id = id;
    }

    public Long getId() {
      return id;
    }
  }
}
