package com.talsatra.dl.repo;

import java.util.Optional;
import java.util.Set;

/**
* A Schema is the definition of types, building on the more basic Graph.
*
* @param <T> the type used to model Java Types at the persistence level
*/
public interface Schema<T> {

  Set<Entity<T>> getDataEntities();

  Set<Relationship<T>> getRelationships();

  Set<T> getAllTypes();

  /**
   * True when the schema declares no types.
   */
  boolean isEmpty();

  Set<Entity<T>> getRelationshipEntities();

  Set<Entity<T>> getAllEntities();

  Set<Relationship<T>> getRelationships(Entity<T> entity);

  Set<Relationship<T>> getRelationshipsPutTargetOnLeft(Entity<T> targetEntity);

  /**
   * Lookups return Optional.empty() rather than null when nothing matches. Long overloads look up
   * by numeric id, String overloads by id or name.
   */
  Optional<Entity<T>> getEntity(Long typeId);
  Optional<Entity<T>> getEntity(String typeId);
  Optional<Entity<T>> getDataEntity(Long typeId);
  Optional<Entity<T>> getDataEntity(String typeName);
  Optional<Relationship<T>> getRelationship(Long entityTypeId);
  Optional<Relationship<T>> getRelationship(String relationshipName);
}
