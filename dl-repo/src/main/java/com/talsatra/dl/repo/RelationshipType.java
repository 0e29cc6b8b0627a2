/*
 * Relationship cardinalities, with flip() giving each one as seen from the opposite end.
 */
package com.talsatra.dl.repo;

public enum RelationshipType {
  oneToOne, oneToMany, manyToOne, manyToMany;

  public RelationshipType flip() {
    switch (this) {
    case oneToOne:
      return oneToOne;
    case oneToMany:
      // oneToMany and manyToOne swap; the symmetric types map to themselves.
      return manyToOne;
    case manyToOne:
      return oneToMany;
    case manyToMany:
      return manyToMany;
    }
    throw new IllegalStateException("Unhandled RelationshipType: " + this);
  }
}
