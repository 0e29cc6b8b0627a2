/*
 * Holds PersistenceMetadata in memory for each Datatype in a concurrent map keyed by the type's
 * qualified name as a string. Two Datatype objects with the same qualified name share one entry,
 * and add replaces any earlier metadata. contains is true only when get finds metadata.
 */
package com.talsatra.dl.repo.cdt;

import com.talsatra.dl.repo.PersistenceMetadata;
import com.appiancorp.suiteapi.type.Datatype;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;

public final class InMemoryCdtPersistenceMetadataProvider extends CdtPersistenceMetadataProviderBase implements CdtPersistenceMetadataProvider {

  private final ConcurrentMap<String, PersistenceMetadata> mdsById;

  /**
   * Instances start empty and come only from getEmptyInstance.
   */
  private InMemoryCdtPersistenceMetadataProvider() {
    this.mdsById = Maps.newConcurrentMap();
  }

  public static InMemoryCdtPersistenceMetadataProvider getEmptyInstance() {
    return new InMemoryCdtPersistenceMetadataProvider();
  }

  private String getDtId(Datatype dt) {
    return dt.getQualifiedName().toString();
  }

  private Set<String> getDtIds(Collection<Datatype> dts) {
    Set<String> ids = Sets.newHashSetWithExpectedSize(dts.size());
    for (Datatype dt : dts) {
      ids.add(getDtId(dt));
    }
    return ids;
  }

  public void add(Datatype dt, PersistenceMetadata md) {
    mdsById.put(getDtId(dt), md);
  }

  public void remove(Datatype dt) {
    mdsById.remove(getDtId(dt));
  }

  public void remove(Collection<Datatype> dts) {
    // Removes through the key-set view, which drops the matching entries from the map itself.
    mdsById.keySet().removeAll(getDtIds(dts));
  }

  @Override
  public PersistenceMetadata get(Datatype dt) {
    return mdsById.get(getDtId(dt));
  }

  @Override
  public boolean contains(Datatype datatype) {
    return get(datatype) != null;
  }
}
