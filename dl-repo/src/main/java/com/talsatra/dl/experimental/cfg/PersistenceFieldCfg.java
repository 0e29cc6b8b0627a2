/*
 * Holds per-field persistence settings: transient, required and unique flags plus a relationship.
 * All four values are fixed at construction. The relationship is not null-checked, so
 * getRelationship returns null when the field was built with none.
 */
package com.talsatra.dl.experimental.cfg;

public class PersistenceFieldCfg {
  private final boolean isTransient;
  private final boolean isRequired;
  private final boolean isUnique;
  private final Relationship relationship;

  public PersistenceFieldCfg(boolean isTransient,
      boolean isRequired,
      boolean isUnique,
      Relationship relationship) {
    this.isTransient = isTransient;
    this.isRequired = isRequired;
    this.isUnique = isUnique;
    this.relationship = relationship;
  }

  public boolean isTransient() {
    return isTransient;
  }

  public boolean isRequired() {
    return isRequired;
  }

  public boolean isUnique() {
    return isUnique;
  }

  public Relationship getRelationship() {
    return relationship;
  }
}
