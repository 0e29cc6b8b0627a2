/*
 * Lists the concurrency control modes an entity's updates can use.
 */
package com.talsatra.dl.experimental.cfg;

public enum ConcurrencyControlType {

  overwrite,
  optimisticAllFieldsMustBeConsistent,
  optimisticSpecificFieldSetsMustBeConsistent

}
