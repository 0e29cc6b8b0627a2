/*
 * Lists the deletion control choices that a reference relationship can carry.
 */
package com.talsatra.dl.experimental.cfg;

public enum DeletionControlType {

  noCascade,
  cascade,
  cascadeOnOrphansOnly,

}
