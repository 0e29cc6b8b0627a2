/*
 * Runtime-visible annotation marking a method or field as a reference, with deletion control
 * defaulting to noCascade when not given.
 */
package com.talsatra.dl.experimental.cfg.annotation;

import com.talsatra.dl.experimental.cfg.DeletionControlType;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.METHOD, ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
public @interface Reference {

  DeletionControlType deletionControl() default DeletionControlType.noCascade;

}
