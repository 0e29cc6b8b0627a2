/*
 * Holds datatypes in two concurrent maps, one keyed by id and one by qualified name, and keeps
 * them consistent when a new type collides with a known one on either key. Writers are serialized
 * by the synchronized addDatatypes, while lookups read the maps without locking and may see a
 * batch only partly applied. The private constructor leaves getInstanceWithBootstrapTypes as the
 * only factory, which seeds the system types; callers then add their own record types.
 * getReferencedTypes walks field, list item and base type ids breadth first.
 */
package com.talsatra.dl.cdt;

import com.appiancorp.suiteapi.type.Datatype;
import com.appiancorp.suiteapi.type.NamedTypedValue;
import com.appiancorp.suiteapi.type.exceptions.InvalidTypeException;
import com.appiancorp.type.ExtendedDataTypeProvider;
import com.appiancorp.type.TalsatraTypeLong;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collection;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;

import javax.xml.namespace.QName;

/**
 * Type provider that keeps its types in memory, indexed by id and by qualified name. Lookups may
 * run while types are added.
 */
public final class InMemoryExtendedDataTypeProvider implements ExtendedDataTypeProvider {

  /**
   * Namespace shared by the qualified names of all system types built below.
   */
  private static final String SYSTEM_NS = "http://www.talsatra.com/ae/types/2009";

  /**
   * Both maps hold the same Datatype objects, and each type is stored in both under its own id and
   * its own qualified name.
   */
  private final ConcurrentMap<Long, Datatype> typesById;
  private final ConcurrentMap<QName, Datatype> typesByQName;

  private InMemoryExtendedDataTypeProvider() {
    this.typesById = Maps.newConcurrentMap();
    this.typesByQName = Maps.newConcurrentMap();
  }

  /**
   * A new provider, independent of every other, holding the system types: the primitives with
   * their list types, RECORD, LIST, DICTIONARY, VARIANT and the descriptor records JsonDatatypes
   * writes datatypes with.
   */
  public static InMemoryExtendedDataTypeProvider getInstanceWithBootstrapTypes() {
    InMemoryExtendedDataTypeProvider dtp = new InMemoryExtendedDataTypeProvider();
    dtp.addDatatypes(bootstrapTypes());
    return dtp;
  }

  /**
   * An item type is always built before its list type, because the list builder needs the item's
   * id.
   */
  private static List<Datatype> bootstrapTypes() {
    List<Datatype> types = Lists.newArrayList();
    addWithList(types, DatatypeBuilder.systemDtBuilder(TalsatraTypeLong.STRING), TalsatraTypeLong.LIST_OF_STRING, "Text");
    addWithList(types, DatatypeBuilder.systemDtBuilder(TalsatraTypeLong.BOOLEAN), TalsatraTypeLong.LIST_OF_BOOLEAN, "Boolean");
    addWithList(types, DatatypeBuilder.systemDtBuilder(TalsatraTypeLong.INTEGER), TalsatraTypeLong.LIST_OF_INTEGER, "Integer");
    addWithList(types, DatatypeBuilder.systemDtBuilder(TalsatraTypeLong.DOUBLE), TalsatraTypeLong.LIST_OF_DOUBLE, "Decimal");
    addWithList(types, DatatypeBuilder.systemDtBuilder(TalsatraTypeLong.DATE), TalsatraTypeLong.LIST_OF_DATE, "Date");
    addWithList(types, DatatypeBuilder.systemDtBuilder(TalsatraTypeLong.TIME), TalsatraTypeLong.LIST_OF_TIME, "Time");
    addWithList(types, DatatypeBuilder.systemDtBuilder(TalsatraTypeLong.TIMESTAMP), TalsatraTypeLong.LIST_OF_TIMESTAMP, "Datetime");
    types.add(DatatypeBuilder.systemDtBuilder(TalsatraTypeLong.RECORD).qName(SYSTEM_NS, "Record").name("Record").build());
    types.add(DatatypeBuilder.systemDtBuilder(TalsatraTypeLong.LIST).qName(SYSTEM_NS, "List").name("List").build());
    types.add(DatatypeBuilder.systemDtBuilder(TalsatraTypeLong.DICTIONARY).qName(SYSTEM_NS, "Dictionary").name("Dictionary").build());
    types.add(DatatypeBuilder.systemDtBuilder(TalsatraTypeLong.VARIANT).qName(SYSTEM_NS, "Variant").name("Variant").build());
    // Descriptor records of JsonDatatypes, which finds their fields by name.
    addWithList(types, DatatypeBuilder.recordBuilder(TalsatraTypeLong.DATATYPE_PROPERTY, false).asSystemType()
        .addField("name", TalsatraTypeLong.STRING)
        .addField("instanceType", TalsatraTypeLong.INTEGER),
        TalsatraTypeLong.LIST_OF_DATATYPE_PROPERTY, "DatatypeProperty");
    // The field instanceProperties is typed as the list of descriptor properties registered just
    // above.
    addWithList(types, DatatypeBuilder.recordBuilder(TalsatraTypeLong.DATATYPE, false).asSystemType()
        .addField("id", TalsatraTypeLong.INTEGER)
        .addField("qualifiedName", TalsatraTypeLong.STRING)
        .addField("name", TalsatraTypeLong.STRING)
        .addField("base", TalsatraTypeLong.INTEGER)
        .addField("foundation", TalsatraTypeLong.INTEGER)
        .addField("list", TalsatraTypeLong.INTEGER)
        .addField("typeof", TalsatraTypeLong.INTEGER)
        .addField("instanceProperties", TalsatraTypeLong.LIST_OF_DATATYPE_PROPERTY),
        TalsatraTypeLong.LIST_OF_DATATYPE, "Datatype");
    return types;
  }

  /**
   * Adds the system type {SYSTEM_NS}name and its list type {SYSTEM_NS}name?list.
   */
  private static void addWithList(List<Datatype> types, DatatypeBuilder itemBuilder, Long listId, String name) {
    // The item records its list id, and the list records its item id, so either type leads to the
    // other; the list is named name plus "?list".
    Datatype item = itemBuilder.qName(SYSTEM_NS, name).name(name).listType(listId).build();
    types.add(item);
    types.add(DatatypeBuilder.systemDtListBuilder(listId, item.getId()).qName(SYSTEM_NS, name + "?list").name("List of " + name).build());
  }

  /**
   * Adds or replaces types. A type replaces any known type with the same id or the same qualified
   * name, so adding the same types again changes nothing.
   */
  public synchronized void addDatatypes(Iterable<Datatype> datatypes) {
    for (Datatype dt : datatypes) {
      // Example: if id 5 was known as X and a type with id 5 and name Y arrives, X is dropped from
      // the name map; the two-argument remove drops it only while it still maps to the replaced
      // type.
      Datatype sameId = typesById.put(dt.getId(), dt);
      if (sameId != null && !sameId.getQualifiedName().equals(dt.getQualifiedName())) {
        typesByQName.remove(sameId.getQualifiedName(), sameId);
      }
      Datatype sameQName = typesByQName.put(dt.getQualifiedName(), dt);
      // Likewise, if Y was held by a type with another id, that id's entry is removed so no id
      // points to a type the name map no longer lists.
      if (sameQName != null && !sameQName.getId().equals(dt.getId())) {
        typesById.remove(sameQName.getId(), sameQName);
      }
    }
  }

  /**
   * Delegates to the Iterable overload, which holds the lock for the whole batch.
   */
  public void addDatatypes(Datatype... datatypes) {
    addDatatypes(Arrays.asList(datatypes));
  }

  @Override
  public Datatype getType(Long id) throws InvalidTypeException {
    // An unknown id throws InvalidTypeException instead of returning null.
    Datatype dt = typesById.get(id);
    if (dt == null) {
      throw new InvalidTypeException("Unknown datatype id: " + id);
    }
    return dt;
  }

  @Override
  public Datatype getTypeSafe(Long id) throws InvalidTypeException {
    // Same lookup as getType; no looser behavior here.
    return getType(id);
  }

  @Override
  public Datatype getTypeByQualifiedName(QName qualifiedName) throws InvalidTypeException {
    Datatype dt = typesByQName.get(qualifiedName);
    if (dt == null) {
      throw new InvalidTypeException("Unknown datatype: " + qualifiedName);
    }
    return dt;
  }

  /**
   * The type itself first, then every type it reaches through field types, list item types and
   * base types, each once.
   */
  public Collection<Datatype> getReferencedTypes(Long id) {
    // Insertion order keeps the requested type first, then types in the order the walk first meets
    // them.
    Map<Long, Datatype> found = Maps.newLinkedHashMap();
    Deque<Long> pending = new ArrayDeque<>();
    pending.add(id);
    while (!pending.isEmpty()) {
      Long next = pending.poll();
      // The visited check stops cycles and repeats, so each type is fetched and listed once.
      if (!found.containsKey(next)) {
        // Any unknown id reached along the way makes getType throw InvalidTypeException, so the
        // walk fails rather than returning part of the list.
        Datatype dt = getType(next);
        found.put(next, dt);
        for (NamedTypedValue field : dt.getInstanceProperties()) {
          pending.add(field.getInstanceType());
        }
        pending.add(dt.getTypeof());
        pending.add(dt.getBase());
      }
    }
    // Returns a copy, so later additions do not change the result.
    return ImmutableList.copyOf(found.values());
  }

  /**
   * Every known type, system types included.
   */
  public ImmutableSet<Datatype> getDatatypes() {
    // A snapshot of the id map, which holds one entry per id after collisions are resolved.
    return ImmutableSet.copyOf(typesById.values());
  }
}
