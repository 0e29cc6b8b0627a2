package com.talsatra.dl.repo;

/**
 * get returns null for unknown or null types, getOrException throws in those cases instead, and
 * contains only reports membership.
 */
public interface PersistenceMetadataProvider<T> {

  /**
   * Returns the PersistenceMetadata for the given type. May return 'null'. This method can be used to avoid throwing
   * exceptions when possible.
   *
   * Implementors should allow the case where type==null.
   */
  PersistenceMetadata get(T type);

  /**
   * Returns the PersistenceMetadata for the given type. Throws an exception if the metadata could not be found.
   *
   * Implementors should allow the case where type==null, in which case they can only throw an exception (indicating that
   * the metadata is not derivable from null).
   *
   */
  PersistenceMetadata getOrException(T type);

  /**
   * Returns true iff the type is known to the provider.
   */
  boolean contains(T type);

}
