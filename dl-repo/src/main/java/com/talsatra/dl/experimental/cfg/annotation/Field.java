/*
 * Runtime-visible annotation for methods or fields; required and unique have no defaults, so every
 * use must set both.
 */
package com.talsatra.dl.experimental.cfg.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.METHOD, ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
public @interface Field {

  boolean required();
  boolean unique();

}
