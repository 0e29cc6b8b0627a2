/*
 * Implements the id and version accessors on top of one metadata lookup, get, left to subclasses.
 * Each accessor goes through getOrException, turns the stored property name into a property or
 * array index, and reads or writes that slot of the typed value's underlying array. The batch
 * methods repeat the single-value reads, resolving each value's datatype from its instance type,
 * so one call may mix datatypes.
 */
package com.talsatra.dl.repo.cdt;

import com.talsatra.dl.cdt.Datatypes;
import com.talsatra.dl.repo.PersistenceMetadata;
import com.appiancorp.suiteapi.type.Datatype;
import com.appiancorp.suiteapi.type.NamedTypedValue;
import com.appiancorp.suiteapi.type.TypedValue;
import com.appiancorp.type.ExtendedDataTypeProvider;

import java.lang.reflect.Array;
import java.util.LinkedHashMap;
import java.util.Map;

public abstract class CdtPersistenceMetadataProviderBase implements CdtPersistenceMetadataProvider {

  @Override
  public PersistenceMetadata getOrException(Datatype dt) {
    PersistenceMetadata md = this.get(dt);
    // A type with no metadata is an error for every accessor here rather than a null result.
    if (md == null) {
      throw new IllegalStateException("Persistence metadata not found for data type: " + Datatypes.asString(dt));
    }
    return md;
  }

  @Override
  public NamedTypedValue getIdProperty(Datatype dt) {
    String propertyName = getOrException(dt).getIdPropertyName();
    return dt.getInstanceProperty(propertyName);
  }

  @Override
  public NamedTypedValue getVersionProperty(Datatype dt) {
    String propertyName = getOrException(dt).getVersionPropertyName();
    return dt.getInstanceProperty(propertyName);
  }

  @Override
  public int getIdPropertyIndex(Datatype dt) {
    String propertyName = getOrException(dt).getIdPropertyName();
    return Datatypes.getPropertyIndex(dt, propertyName);
  }

  @Override
  public int getVersionPropertyIndex(Datatype dt) {
    String propertyName = getOrException(dt).getVersionPropertyName();
    return Datatypes.getPropertyIndex(dt, propertyName);
  }

  @Override
  public TypedValue getIdFromCdt(Datatype dt, TypedValue tv) {
    int idx = getIdPropertyIndex(dt);
    return getPropertyValueFromCdt(dt, tv, idx);
  }

  @Override
  public TypedValue getVersionFromCdt(Datatype dt, TypedValue tv) {
    int idx = getVersionPropertyIndex(dt);
    return getPropertyValueFromCdt(dt, tv, idx);
  }

  @Override
  public Map<TypedValue, TypedValue> getIdToValueMap(Iterable<TypedValue> tvs, ExtendedDataTypeProvider dtp) {
    Map<TypedValue, TypedValue> result = new LinkedHashMap<>();
    for (TypedValue tv : tvs) {
      Datatype dt = dtp.getType(tv.getInstanceType());
      TypedValue id = getIdFromCdt(dt, tv);
      // LinkedHashMap keeps input order; a repeated id keeps its first position, but the later
      // value replaces the earlier one.
      result.put(id, tv);
    }
    return result;
  }

  @Override
  public Map<TypedValue, TypedValue> getIdToVersionMap(Iterable<TypedValue> tvs, ExtendedDataTypeProvider dtp) {
    Map<TypedValue, TypedValue> result = new LinkedHashMap<>();
    for (TypedValue tv : tvs) {
      Datatype dt = dtp.getType(tv.getInstanceType());
      TypedValue id = getIdFromCdt(dt, tv);
      TypedValue version = getVersionFromCdt(dt, tv);
      result.put(id, version);
    }
    return result;
  }

  private TypedValue getPropertyValueFromCdt(Datatype dt, TypedValue tv, int propertyIndex) {
    // Example: if the id property is third, index 2 supplies both its declared type from the
    // datatype and its value from the array, combined into a new TypedValue.
    Long propertyType = dt.getInstanceProperties()[propertyIndex].getInstanceType();
    // Array.get works on object and primitive arrays alike, and throws if the value is not an
    // array or the index is out of range.
    Object value = Array.get(tv.getValue(), propertyIndex);
    return new TypedValue(propertyType, value);
  }

  public void setIdInCdt(Datatype dt, TypedValue tv, Object value) {
    int idx = getIdPropertyIndex(dt);
    // The index is looked up from metadata on each call; Array.set throws if the value does not
    // fit the array's element type.
    Array.set(tv.getValue(), idx, value);
  }

  public void setVersionInCdt(Datatype dt, TypedValue tv, Object value) {
    int idx = getVersionPropertyIndex(dt);
    Array.set(tv.getValue(), idx, value);
  }

}
