/*
 * Tells how a field relates to another entity: containment or reference.
 */
package com.talsatra.dl.experimental.cfg;

public interface Relationship {

  boolean isContainment();

}
