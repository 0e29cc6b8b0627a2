/*
 * Runtime-visible type annotation giving an entity's concurrency control mode, default overwrite,
 * and its consistent field sets, which have no default and so must be supplied.
 */
package com.talsatra.dl.experimental.cfg.annotation;

import com.talsatra.dl.experimental.cfg.ConcurrencyControlType;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface ConcurrencyControl {

  ConcurrencyControlType value() default ConcurrencyControlType.overwrite;
  ConsistentFieldSet[] consistentFieldSets();

}
