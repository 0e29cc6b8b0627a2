package com.talsatra.dl.repo;

import java.util.List;

/**
 * A dotted path from a root entity, resolved into its steps.
 */
public interface Path<T> {

  Entity<T> getRootEntity();

  String getPathStr();

  List<? extends EntityAndField<T>> getPath();
}
