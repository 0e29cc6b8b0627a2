package com.talsatra.dl.repo;

/**
 * Holds both sides of a relationship, the reference names from each side and the relationship
 * entity whose two fields reference the left and right entities. Subclasses supply flip().
 */
public abstract class AbstractRelationship<T> implements Relationship<T> {
  private final Entity<T> left;
  private final Entity<T> right;
  private final RelationshipType relationshipType;
  private final String referenceNameFromLeft;
  private final String referenceNameFromRight;
  private final Entity<T> relationshipEntity;
  private final String relEntityFieldForReferenceToLeft;
  private final String relEntityFieldForReferenceToRight;

  protected AbstractRelationship(Entity<T> left, Entity<T> right, RelationshipType relationshipType,
      String referenceNameFromLeft, String referenceNameFromRight, Entity<T> relationshipEntity,
      String relEntityFieldForReferenceToLeft, String relEntityFieldForReferenceToRight) {
    this.left = left;
    this.right = right;
    this.relationshipType = relationshipType;
    this.referenceNameFromLeft = referenceNameFromLeft;
    this.referenceNameFromRight = referenceNameFromRight;
    this.relationshipEntity = relationshipEntity;
    this.relEntityFieldForReferenceToLeft = relEntityFieldForReferenceToLeft;
    this.relEntityFieldForReferenceToRight = relEntityFieldForReferenceToRight;
  }

  @Override
  public Entity<T> getLeft() {
    return left;
  }

  @Override
  public Entity<T> getRight() {
    return right;
  }

  @Override
  public RelationshipType getRelationshipType() {
    return relationshipType;
  }

  @Override
  public String getReferenceNameFromLeft() {
    return referenceNameFromLeft;
  }

  @Override
  public String getReferenceNameFromRight() {
    return referenceNameFromRight;
  }

  @Override
  public Entity<T> getRelationshipEntity() {
    return relationshipEntity;
  }

  public String getRelEntityFieldForReferenceToLeft() {
    return relEntityFieldForReferenceToLeft;
  }

  public String getRelEntityFieldForReferenceToRight() {
    return relEntityFieldForReferenceToRight;
  }

  /**
   * The relationship entity's field that references the given side; null for an entity on
   * neither side.
   */
  @Override
  public String getRelationshipEntityFieldForReferenceTo(Entity<T> entity) {
    if (left.equals(entity)) {
      return relEntityFieldForReferenceToLeft;
    }
    if (right.equals(entity)) {
      return relEntityFieldForReferenceToRight;
    }
    return null;
  }

  @Override
  public boolean isLeftMultiple() {
    return relationshipType == RelationshipType.manyToOne || relationshipType == RelationshipType.manyToMany;
  }

  @Override
  public boolean isRightMultiple() {
    return relationshipType == RelationshipType.oneToMany || relationshipType == RelationshipType.manyToMany;
  }

  /**
   * The entity reached by following the named reference: the right side from the left's reference
   * name, the left side from the right's; null for any other name.
   */
  @Override
  public Entity<T> getReferenced(String referenceFromSide) {
    if (referenceNameFromLeft.equals(referenceFromSide)) {
      return right;
    }
    if (referenceNameFromRight.equals(referenceFromSide)) {
      return left;
    }
    return null;
  }

  /**
   * The entity holding the named reference, the opposite of getReferenced.
   */
  @Override
  public Entity<T> getReferencing(String referencingSide) {
    if (referenceNameFromLeft.equals(referencingSide)) {
      return left;
    }
    if (referenceNameFromRight.equals(referencingSide)) {
      return right;
    }
    return null;
  }
}
