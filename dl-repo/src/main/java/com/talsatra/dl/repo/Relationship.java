package com.talsatra.dl.repo;

/**
 * This interface represents a type-level relationship from one Entity to another, and contains the names
 * of the references. Note that references to entities are fields.
 *
 */
public interface Relationship<T> {

  Entity<T> getLeft();

  Entity<T> getRight();

  RelationshipType getRelationshipType();

  String getReferenceNameFromLeft();

  String getReferenceNameFromRight();

  Entity<T> getRelationshipEntity();

  String getRelationshipEntityFieldForReferenceTo(Entity<T> entity);

  /**
   * RelationshipType.flip() gives the type seen from the other side, where oneToMany and manyToOne
   * trade places.
   */
  Relationship<T> flip();

  boolean isLeftMultiple();

  boolean isRightMultiple();

  Entity<T> getReferenced(String referenceFromSide);
  Entity<T> getReferencing(String referencingSide);
}
