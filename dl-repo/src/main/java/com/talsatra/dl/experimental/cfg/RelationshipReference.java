/*
 * Reference relationship: isContainment always returns false, and it carries a deletion control
 * that the package-private constructor stores unchecked.
 */
package com.talsatra.dl.experimental.cfg;

public class RelationshipReference implements Relationship {

  private final DeletionControlType deletionControl;

  RelationshipReference(DeletionControlType deletionControl) {
    this.deletionControl = deletionControl;
  }

  @Override
  public boolean isContainment() {
    return false;
  }

  public DeletionControlType getDeletionControl() {
    return deletionControl;
  }

}
