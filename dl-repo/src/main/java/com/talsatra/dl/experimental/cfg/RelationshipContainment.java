/*
 * Relationship whose isContainment always returns true; its constructor is package-private.
 */
package com.talsatra.dl.experimental.cfg;

public class RelationshipContainment implements Relationship {

  RelationshipContainment() {
  }

  @Override
  public boolean isContainment() {
    return true;
  }
}
