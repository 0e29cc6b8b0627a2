/*
 * Models a link between two Datatype entities that is held by a third, relationship entity, along
 * with the reference name each side uses and the relationship entity's field for each side. The
 * constructor is private, so instances come only from the static factories: relationship() takes
 * any RelationshipType, and the four named factories fix it. flip() returns the mirror view of the
 * same link, and toString renders it on one line for messages such as schema collision errors.
 */
package com.talsatra.dl.repo.cdt;

import com.talsatra.dl.repo.AbstractRelationship;
import com.talsatra.dl.repo.Entity;
import com.talsatra.dl.repo.Relationship;
import com.talsatra.dl.repo.RelationshipType;
import com.appiancorp.suiteapi.type.Datatype;

public class CdtRelationship extends AbstractRelationship<Datatype> implements Relationship<Datatype> {

  private CdtRelationship(Entity<Datatype> left, Entity<Datatype> right, RelationshipType relationshipType, String referenceNameFromLeft, String referenceNameFromRight, Entity<Datatype> relationshipEntity, String relEntityFieldForReferenceToLeft, String relEntityFieldForReferenceToRight) {
    super(left, right, relationshipType, referenceNameFromLeft, referenceNameFromRight, relationshipEntity, relEntityFieldForReferenceToLeft, relEntityFieldForReferenceToRight);
  }

  @Override
  public CdtRelationship flip() {
    // Swaps every left/right pair, including the reference names and the relationship entity's two
    // fields, flips the type through RelationshipType.flip, and keeps the same relationship
    // entity; for example Order.items to Item.order becomes Item.order to Order.items.
    return relationship(
        getRight(),
        getLeft(),
        getRelationshipType().flip(),
        getReferenceNameFromRight(),
        getReferenceNameFromLeft(),
        getRelationshipEntity(),
        getRelEntityFieldForReferenceToRight(),
        getRelEntityFieldForReferenceToLeft());
  }

  @Override
  public String toString() {
    // Prints the type's string form, then the relationship entity's local name and both sides, for
    // example {OrderItem: Order.items<->Item.order}.
    return getRelationshipType() +
        "{" + getRelationshipEntity().getType().getNameWithinNamespace() + ": " +
        getLeft().getType().getNameWithinNamespace() + "." + getReferenceNameFromLeft() + "<->" + getRight().getType().getNameWithinNamespace() + "." + getReferenceNameFromRight() + "}";
  }

  /**
   * The arguments are in the same order as the constructor's, and flip() depends on this to pass
   * its swapped values straight through.
   */
  public static CdtRelationship relationship(Entity<Datatype> left, Entity<Datatype> right, RelationshipType relationshipType, String referenceNameFromLeft, String referenceNameFromRight, Entity<Datatype> relationshipEntity, String relEntityFieldForReferenceToLeft, String relEntityFieldForReferenceToRight) {
    return new CdtRelationship(left, right, relationshipType, referenceNameFromLeft, referenceNameFromRight, relationshipEntity, relEntityFieldForReferenceToLeft, relEntityFieldForReferenceToRight);
  }
  
  /**
   * Unlike relationship(), the named factories take each entity followed by its own reference
   * name, then the relationship entity and its two fields.
   */
  public static CdtRelationship oneToOne(Entity<Datatype> left, String referenceNameFromLeft, Entity<Datatype> right, String referenceNameFromRight, Entity<Datatype> relationshipEntity, String relEntityFieldForReferenceToLeft, String relEntityFieldForReferenceToRight) {
    return relationship(left, right, RelationshipType.oneToOne, referenceNameFromLeft, referenceNameFromRight, relationshipEntity, relEntityFieldForReferenceToLeft, relEntityFieldForReferenceToRight);
  }

  public static CdtRelationship oneToMany(Entity<Datatype> left, String referenceNameFromLeft, Entity<Datatype> right, String referenceNameFromRight, Entity<Datatype> relationshipEntity, String relEntityFieldForReferenceToLeft, String relEntityFieldForReferenceToRight) {
    return relationship(left, right, RelationshipType.oneToMany, referenceNameFromLeft, referenceNameFromRight, relationshipEntity, relEntityFieldForReferenceToLeft, relEntityFieldForReferenceToRight);
  }

  public static CdtRelationship manyToOne(Entity<Datatype> left, String referenceNameFromLeft, Entity<Datatype> right, String referenceNameFromRight, Entity<Datatype> relationshipEntity, String relEntityFieldForReferenceToLeft, String relEntityFieldForReferenceToRight) {
    return relationship(left, right, RelationshipType.manyToOne, referenceNameFromLeft, referenceNameFromRight, relationshipEntity, relEntityFieldForReferenceToLeft, relEntityFieldForReferenceToRight);
  }

  public static CdtRelationship manyToMany(Entity<Datatype> left, String referenceNameFromLeft, Entity<Datatype> right, String referenceNameFromRight, Entity<Datatype> relationshipEntity, String relEntityFieldForReferenceToLeft, String relEntityFieldForReferenceToRight) {
    return relationship(left, right, RelationshipType.manyToMany, referenceNameFromLeft, referenceNameFromRight, relationshipEntity, relEntityFieldForReferenceToLeft, relEntityFieldForReferenceToRight);
  }
}
