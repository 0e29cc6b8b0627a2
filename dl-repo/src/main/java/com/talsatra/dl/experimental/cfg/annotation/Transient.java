/*
 * Runtime-visible marker annotation with no elements, placed on methods or fields to flag them
 * transient.
 */
package com.talsatra.dl.experimental.cfg.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.METHOD, ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
public @interface Transient {}
