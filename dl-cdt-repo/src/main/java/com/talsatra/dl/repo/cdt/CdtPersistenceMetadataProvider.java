/*
 * Datatype-specific persistence lookups: where a type's id and version properties sit, how to read
 * them from a typed value, and batch maps keyed by id.
 */
package com.talsatra.dl.repo.cdt;

import com.talsatra.dl.repo.PersistenceMetadataProvider;
import com.appiancorp.suiteapi.type.Datatype;
import com.appiancorp.suiteapi.type.NamedTypedValue;
import com.appiancorp.suiteapi.type.TypedValue;
import com.appiancorp.type.ExtendedDataTypeProvider;

import java.util.Map;

public interface CdtPersistenceMetadataProvider extends PersistenceMetadataProvider<Datatype> {

  NamedTypedValue getIdProperty(Datatype dt);

  int getIdPropertyIndex(Datatype dt);

  TypedValue getIdFromCdt(Datatype dt, TypedValue tv);

  NamedTypedValue getVersionProperty(Datatype dt);

  int getVersionPropertyIndex(Datatype dt);

  TypedValue getVersionFromCdt(Datatype dt, TypedValue tv);

  /**
   * Batch form of the single-value reads above, keyed by each value's id.
   */
  Map<TypedValue, TypedValue> getIdToValueMap(Iterable<TypedValue> tvs, ExtendedDataTypeProvider dtp);

  Map<TypedValue, TypedValue> getIdToVersionMap(Iterable<TypedValue> tvs, ExtendedDataTypeProvider dtp);

}
