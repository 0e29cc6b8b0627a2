package com.talsatra.dl.repo;

import com.google.common.collect.ImmutableSet;

import java.util.Optional;
import java.util.Set;

/**
 * A Schema over fixed sets of data entities, relationships and types. Everything derived is
 * computed in the constructor, so subclasses may call any method from their own constructors.
 *
 * @param <T> the type used to model Java Types at the persistence level
 */
public abstract class AbstractSchema<T> implements Schema<T> {
  private final ImmutableSet<Entity<T>> dataEntities;
  private final ImmutableSet<Relationship<T>> relationships;
  private final ImmutableSet<T> allTypes;
  private final ImmutableSet<Entity<T>> relationshipEntities;
  private final ImmutableSet<Entity<T>> allEntities;

  /**
   * The sets are copied in iteration order.
   */
  protected AbstractSchema(Set<Entity<T>> dataEntities, Set<Relationship<T>> relationships, Set<T> allTypes) {
    this.dataEntities = ImmutableSet.copyOf(dataEntities);
    this.relationships = ImmutableSet.copyOf(relationships);
    this.allTypes = ImmutableSet.copyOf(allTypes);
    ImmutableSet.Builder<Entity<T>> relEntities = ImmutableSet.builder();
    for (Relationship<T> rel : relationships) {
      relEntities.add(rel.getRelationshipEntity());
    }
    this.relationshipEntities = relEntities.build();
    this.allEntities = ImmutableSet.<Entity<T>>builder().addAll(this.dataEntities).addAll(this.relationshipEntities).build();
  }

  @Override
  public Set<Entity<T>> getDataEntities() {
    return dataEntities;
  }

  @Override
  public Set<Relationship<T>> getRelationships() {
    return relationships;
  }

  @Override
  public Set<T> getAllTypes() {
    return allTypes;
  }

  @Override
  public boolean isEmpty() {
    return allTypes.isEmpty();
  }

  @Override
  public Set<Entity<T>> getRelationshipEntities() {
    return relationshipEntities;
  }

  /**
   * Data entities first, then relationship entities.
   */
  @Override
  public Set<Entity<T>> getAllEntities() {
    return allEntities;
  }

  /**
   * Relationships with the entity on either side.
   */
  @Override
  public Set<Relationship<T>> getRelationships(Entity<T> entity) {
    ImmutableSet.Builder<Relationship<T>> b = ImmutableSet.builder();
    for (Relationship<T> rel : relationships) {
      if (rel.getLeft().equals(entity) || rel.getRight().equals(entity)) {
        b.add(rel);
      }
    }
    return b.build();
  }

  /**
   * The same relationships as getRelationships(targetEntity), those with the target only on the
   * right flipped so that it is on the left.
   */
  @Override
  public Set<Relationship<T>> getRelationshipsPutTargetOnLeft(Entity<T> targetEntity) {
    ImmutableSet.Builder<Relationship<T>> b = ImmutableSet.builder();
    for (Relationship<T> rel : getRelationships(targetEntity)) {
      b.add(rel.getLeft().equals(targetEntity) ? rel : rel.flip());
    }
    return b.build();
  }

  @Override
  public Optional<Entity<T>> getEntity(Long typeId) {
    return allEntities.stream().filter(e -> typeId.equals(e.getId())).findFirst();
  }

  @Override
  public Optional<Entity<T>> getEntity(String typeId) {
    return allEntities.stream().filter(e -> typeId.equals(e.getUuid())).findFirst();
  }

  @Override
  public Optional<Entity<T>> getDataEntity(Long typeId) {
    return dataEntities.stream().filter(e -> typeId.equals(e.getId())).findFirst();
  }

  @Override
  public Optional<Entity<T>> getDataEntity(String typeName) {
    return dataEntities.stream().filter(e -> typeName.equals(e.getUuid())).findFirst();
  }

  /**
   * Looks up by the id of the relationship entity.
   */
  @Override
  public Optional<Relationship<T>> getRelationship(Long entityTypeId) {
    return relationships.stream().filter(r -> entityTypeId.equals(r.getRelationshipEntity().getId())).findFirst();
  }

  /**
   * Looks up by the uuid of the relationship entity.
   */
  @Override
  public Optional<Relationship<T>> getRelationship(String relationshipName) {
    return relationships.stream().filter(r -> relationshipName.equals(r.getRelationshipEntity().getUuid())).findFirst();
  }
}
