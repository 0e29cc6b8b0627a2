/*
 * Immutable result of resolving a dotted field string from a root entity: the original string plus
 * the ordered list of steps it resolved to.
 */
package com.talsatra.dl.repo.cdt;

import com.talsatra.dl.repo.Entity;
import com.talsatra.dl.repo.Path;
import com.appiancorp.suiteapi.type.Datatype;
import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Objects;

public class CdtPath implements Path<Datatype> {

  private final Entity<Datatype> rootEntity;
  private final String pathStr;
  private final List<CdtEntityAndField> path;

  public CdtPath(Entity<Datatype> rootEntity, String pathStr, List<CdtEntityAndField> path) {
    this.rootEntity = Objects.requireNonNull(rootEntity);
    this.pathStr = Objects.requireNonNull(pathStr);
    // ImmutableList.copyOf takes a snapshot, so later changes to the caller's list do not affect
    // this path; a null list or a null element throws.
    this.path = ImmutableList.copyOf(path);
  }

  public Entity<Datatype> getRootEntity() {
    return this.rootEntity;
  }

  public String getPathStr() {
    return this.pathStr;
  }

  public List<CdtEntityAndField> getPath() {
    return this.path;
  }

  @Override
  public String toString() {
    return "{" + rootEntity.getType().getNameWithinNamespace() + ":" + pathStr + ": " + path + "}";
  }

}
