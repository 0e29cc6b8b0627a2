/*
 * Turns a datatype into a nested map of index field-mapping properties, with each subclass
 * supplying the mapping for its kind of type through the protected map method. The public overload
 * first resolves a type id, then dispatches. Static helpers build the "DT"-prefixed keys that name
 * each type.
 */
package com.talsatra.dl.repo.es.schema;

import com.talsatra.dl.repo.Entity;
import com.appiancorp.suiteapi.type.Datatype;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;

public abstract class SchemaGenerator {

  protected abstract Map<String, Object> map(Datatype dt, SchemaGeneratorContext ctx);

  /**
   * Final, so every id-based call goes through the same lookup on the context's provider before
   * the subclass sees the datatype.
   */
  public final Map<String, Object> map(Long dtId, SchemaGeneratorContext ctx) {
    Datatype dt = ctx.getDtProvider().getTypeSafe(dtId);
    return map(dt, ctx);
  }

  static Map<String, Object> newMap() {
    return Maps.newLinkedHashMap();
  }

  /**
   * A set, so entities sharing a type yield one key.
   */
  public static Set<String> getTypeKeys(Iterable<Entity<Datatype>> entities) {
    Set<String> result = new HashSet<>();
    for (Entity<Datatype> entity : entities) {
      result.add(getTypeKey(entity.getType()));
    }
    return result;
  }

  /**
   * Talsatra-namespace types use only the local part: local part "Text" gives "DTText". Other types
   * use QName's "{namespace}local" form, e.g. "DT{urn:x}Person".
   */
  public static String getTypeKey(Datatype dt) {

    QName qName = dt.getQualifiedName();
    Preconditions.checkNotNull(qName, "Datatype %s cannot have a null QName", dt);

    if ("http://www.talsatra.com/ae/types/2009".equals(qName.getNamespaceURI())) {
      return "DT" + qName.getLocalPart();
    } else {
      return "DT" + qName;
    }
  }

  /**
   * The datatype is ignored and the field name comes back unchanged.
   */
  public static String getFieldKey(Datatype dt, String fieldName) {
    return fieldName;
  }

}
