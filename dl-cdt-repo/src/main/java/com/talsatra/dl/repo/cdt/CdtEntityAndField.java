/*
 * Holds one resolved step of a field path: the owning entity, the field name, the field's datatype
 * and whether the step crosses a relationship. Instances are immutable and are created by
 * CdtPathBuilder.
 */
package com.talsatra.dl.repo.cdt;

import com.talsatra.dl.repo.Entity;
import com.talsatra.dl.repo.EntityAndField;
import com.appiancorp.suiteapi.type.Datatype;

import java.util.Objects;

public class CdtEntityAndField implements EntityAndField<Datatype> {

  private final Entity<Datatype> entity;
  private final String field;
  private final Datatype fieldType;
  /**
   * True for a relationship step, where fieldType is the relationship entity's type rather than
   * the type of a stored field.
   */
  private final boolean isVirtualField;

  public CdtEntityAndField(Entity<Datatype> entity, String field, Datatype fieldType, boolean isVirtualField) {
    this.entity = Objects.requireNonNull(entity);
    this.field = Objects.requireNonNull(field);
    this.fieldType = Objects.requireNonNull(fieldType);
    this.isVirtualField = isVirtualField;
  }

  public Entity<Datatype> getEntity() {
    return this.entity;
  }

  public String getField() {
    return this.field;
  }

  @Override
  public Datatype getFieldType() {
    return this.fieldType;
  }

  public boolean isVirtualField() {
    return isVirtualField;
  }

  @Override
  public String toString() {
    // Renders, for example, {Order:customer (virtual: OrderLink)} for a relationship step or
    // {Order:total (Decimal)} for a plain field, using names without namespace.
    return new StringBuilder()
        .append("{")
        .append(entity.getType().getNameWithinNamespace())
        .append(":")
        .append(field)
        .append(" (")
        .append(isVirtualField ? "virtual: " : "")
        .append(fieldType.getNameWithinNamespace())
        .append(")")
        .append("}")
        .toString();
  }

}
