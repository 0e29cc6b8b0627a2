/*
 * Runtime-visible annotation naming one group of fields in its value array; ConcurrencyControl
 * takes an array of these.
 */
package com.talsatra.dl.experimental.cfg.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface ConsistentFieldSet {

  String[] value();

}
