/*
 * Assembles Datatype objects through a fluent builder: a static factory creates an instance with
 * defaults derived from the id, chained calls adjust names, list and item ids, fields and type
 * properties, and build() copies the accumulated state into a new Datatype. Record factories set a
 * pending flag, and build then appends an isNillable type property with one entry per field, so
 * all fields must be added before build. Helpers such as newRecordAndList build a record and its
 * list type together and link each to the other by id.
 */
package com.talsatra.dl.cdt;

import com.appiancorp.suiteapi.type.Datatype;
import com.appiancorp.suiteapi.type.NamedTypedValue;
import com.appiancorp.type.TalsatraTypeLong;
import com.google.common.base.Function;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;

import javax.xml.namespace.QName;

public final class DatatypeBuilder {

  private static final String DEFAULT_NS = "NS";
  private final long id;
  private final long base;
  private final long foundation;
  private QName qname;
  private String name;
  private Long listTypeId;
  private Long itemTypeId;
  private List<NamedTypedValue> instanceProps;
  private List<NamedTypedValue> typeProps;
  private boolean addIsNillableToTypeProps;
  private Datatype attributesRecord;
  private int flags;

  /**
   * Defaults: the qualified name is in DEFAULT_NS with the id as its local part, the name is "Type
   * <id>", the item type is the type's own id, and there is no list type. For example, id 42 gives
   * QName {NS}42 and name "Type 42".
   */
  private DatatypeBuilder(long id, long base, long foundation) {
    this.id = id;
    this.qname = new QName(DEFAULT_NS, String.valueOf(id));
    this.name = "Type " + id;
    this.base = base;
    this.foundation = foundation;
    listTypeId = null;
    itemTypeId = id;
    typeProps = Lists.newArrayList();
    instanceProps = Lists.newArrayList();
    addIsNillableToTypeProps = false;
    flags = 0;
  }

  public DatatypeBuilder qName(String namespace, String localPart) {
    this.qname = new QName(namespace, localPart);
    return this;
  }

  public DatatypeBuilder qName(QName qName) {
    this.qname = qName;
    return this;
  }

  public DatatypeBuilder name(String name) {
    this.name = name;
    return this;
  }

  public DatatypeBuilder listType(long listTypeId) {
    this.listTypeId = listTypeId;
    return this;
  }

  public DatatypeBuilder typeOf(long itemTypeId) {
    this.itemTypeId = itemTypeId;
    return this;
  }

  public DatatypeBuilder addTypeProps(NamedTypedValue... typeProps) {
    return addTypeProps(Arrays.asList(typeProps));
  }

  public DatatypeBuilder addTypeProps(List<NamedTypedValue> typeProps) {
    this.typeProps.addAll(typeProps);
    return this;
  }

  /**
   * Only the record factories set this flag, and the property itself is added in build rather than
   * here, because the isNillable list length must match the final field count.
   */
  private DatatypeBuilder addIsNillableToTypeProps() {
    this.addIsNillableToTypeProps = true;
    return this;
  }

  public DatatypeBuilder addFields(NamedTypedValue... instanceProps) {
    return addFields(Arrays.asList(instanceProps));
  }

  public DatatypeBuilder addFields(List<NamedTypedValue> instanceProps) {
    this.instanceProps.addAll(instanceProps);
    return this;
  }

  /**
   * Fields are appended in call order, and each field's position becomes its index among the built
   * type's instance properties.
   */
  public DatatypeBuilder addField(String fieldName, Long instanceType) {
    this.instanceProps.add(new NamedTypedValue(fieldName, instanceType));
    return this;
  }

  /**
   * Overwrites flags with a fixed value rather than combining it with earlier flags.
   */
  public DatatypeBuilder asSystemType() {
    flags = 8;
    return this;
  }

  public DatatypeBuilder addAttributesRecord(
      Long id,
      String[] attrPropNames,
      Long[] attrPropTypes,
      boolean addNilProp) {
    Datatype attrRecord = newAttributesRecord(id, attrPropNames, attrPropTypes, addNilProp);
    this.attributesRecord = attrRecord;
    this.instanceProps.add(0, new NamedTypedValue("@attributes", attrRecord.getId()));
    return this;
  }

  private static Datatype newAttributesRecord(
      Long id,
      String[] attrPropNames,
      Long[] attrPropTypes,
      boolean addNilProp) {
    DatatypeBuilder b = recordBuilder(id.longValue());
    if (addNilProp) {
      b.addField("@nil", TalsatraTypeLong.BOOLEAN);
    }
    for (int i = 0; i < attrPropNames.length; i++) {
      b.addField(attrPropNames[i], attrPropTypes[i]);
    }
    return b.build();
  }

  public Datatype build() {
    Datatype dt = new Datatype();
    dt.setId(id);
    dt.setQualifiedName(qname);
    dt.setName(name);
    dt.setBase(base);
    dt.setFoundation(foundation);
    dt.setList(listTypeId);
    dt.setTypeof(itemTypeId);
    // Marks every field nillable. For example, with three instance properties the added property
    // holds {1L, 1L, 1L}, typed as a list of booleans. It is computed here so that every field
    // added before build is counted.
    if (addIsNillableToTypeProps) {
      Long[] isNillable = new Long[instanceProps.size()];
      Arrays.fill(isNillable, 1L);
      NamedTypedValue isNillableProp = new NamedTypedValue("isNillable", TalsatraTypeLong.LIST_OF_BOOLEAN, isNillable);
      this.typeProps.add(isNillableProp);
    }
    // toArray copies the lists into new arrays, so changing the builder's lists afterwards does
    // not change the arrays already set on this Datatype.
    dt.setTypeProperties(typeProps.toArray(new NamedTypedValue[0]));
    dt.setInstanceProperties(instanceProps.toArray(new NamedTypedValue[0]));
    dt.setFlags(flags);
    return dt;
  }

  /**
   * Null unless addAttributesRecord has been called.
   */
  public Datatype getAttributesRecord() {
    return this.attributesRecord;
  }

  public static DatatypeBuilder dtBuilder(long id, long base, long foundation) {
    return new DatatypeBuilder(id, base, foundation);
  }

  /**
   * Uses the id as its own base and foundation.
   */
  public static DatatypeBuilder systemDtBuilder(long id) {
    return dtBuilder(id, id, id).asSystemType();
  }

  public static DatatypeBuilder systemDtListBuilder(long listId, long elementId) {
    return dtBuilder(listId, TalsatraTypeLong.LIST, TalsatraTypeLong.LIST).typeOf(elementId).asSystemType();
  }

  /**
   * Derives the list's naming from the item type: the namespace is kept, "?list" is appended to
   * the local part, and "List of " is prefixed to the name. For example, an item type {ns}Person
   * named Person gives {ns}Person?list and "List of Person".
   */
  public static DatatypeBuilder listBuilder(long listDtId, Datatype itemDt) {
    final QName itemDtQName = itemDt.getQualifiedName();
    final QName listDtQname = new QName(itemDtQName.getNamespaceURI(), itemDtQName.getLocalPart() + "?list");
    final String listDtName = "List of " + itemDt.getName();
    return dtBuilder(listDtId, TalsatraTypeLong.LIST, TalsatraTypeLong.LIST).typeOf(itemDt.getId()).qName(listDtQname).name(listDtName);
  }

  public static DatatypeBuilder recordBuilder(long id) {
    return dtBuilder(id, TalsatraTypeLong.RECORD, TalsatraTypeLong.RECORD).addIsNillableToTypeProps();
  }

  /**
   * The given base replaces RECORD, but the foundation stays RECORD.
   */
  public static DatatypeBuilder extendedRecordBuilder(long id, long base) {
    return dtBuilder(id, base, TalsatraTypeLong.RECORD).addIsNillableToTypeProps();
  }

  /**
   * Passing false gives a plain record builder without the isNillable type property.
   */
  public static DatatypeBuilder recordBuilder(long id, boolean addIsNillableToTypeProps) {
    if (addIsNillableToTypeProps) {
      return recordBuilder(id);
    } else {
      return dtBuilder(id, TalsatraTypeLong.RECORD, TalsatraTypeLong.RECORD);
    }
  }

  /**
   * The loop runs over fieldTypes, so extra names are ignored and a shorter fieldNames array
   * throws ArrayIndexOutOfBoundsException.
   */
  public static DatatypeBuilder recordBuilder(long id, String[] fieldNames, Long[] fieldTypes) {
    DatatypeBuilder dtBuilder = recordBuilder(id);
    for (int i = 0; i < fieldTypes.length; i++) {
      dtBuilder.addField(fieldNames[i], fieldTypes[i]);
    }
    return dtBuilder;
  }

  public static DatatypeBuilder recordBuilder(long id, String[] fieldNames, Long[] fieldTypes, boolean addIsNillableToTypeProps) {
    DatatypeBuilder dtBuilder = recordBuilder(id, addIsNillableToTypeProps);
    for (int i = 0; i < fieldTypes.length; i++) {
      dtBuilder.addField(fieldNames[i], fieldTypes[i]);
    }
    return dtBuilder;
  }

  /**
   * The record's listType points at recordListId and the list's typeOf points back at recordId.
   * The record's name is the local part of qName, and the result is [record, list] in that order.
   */
  public static List<Datatype> newRecordAndList(QName qName, long recordId, long recordListId, String[] fieldNames, Long[] fieldTypes) {
    Datatype dt = recordBuilder(recordId, fieldNames, fieldTypes)
        .qName(qName)
        .name(qName.getLocalPart())
        .listType(recordListId)
        .build();

    Datatype dtList = listBuilder(recordListId, dt)
        .build();
    return ImmutableList.of(dt, dtList);
  }

  /**
   * Produces the field names f0, f1, f2 and so on, one for each type.
   */
  public static Datatype newRecordWithAutoFieldNames(long id, Long... fieldTypes) {
    return newRecordWithAutoFieldNames("f", "f0", id, fieldTypes);
  }

  /**
   * The first field takes idPropertyField, and the rest use prefix plus the index, so no field is
   * named prefix+0. For example, prefix "c", id field "id" and three types give id, c1, c2.
   */
  public static Datatype newRecordWithAutoFieldNames(String prefix, String idPropertyField, long id, Long... fieldTypes) {
    DatatypeBuilder dtBuilder = recordBuilder(id);
    for (int i = 0; i < fieldTypes.length; i++) {
      if (i == 0) {
        dtBuilder.addField(idPropertyField, fieldTypes[i]);
      } else {
        dtBuilder.addField(prefix + i, fieldTypes[i]);
      }
    }
    return dtBuilder.build();
  }

  /**
   * Unlike the record variant, every field including the first is named "f" + index.
   */
  public static Datatype newExtendedRecordWithAutoFieldNames(long id, long base, Long... fieldTypes) {
    DatatypeBuilder dtBuilder = extendedRecordBuilder(id, base);
    for (int i = 0; i < fieldTypes.length; i++) {
      dtBuilder.addField("f" + i, fieldTypes[i]);
    }
    return dtBuilder.build();
  }

  /**
   * EnumSet iterates in declaration order, so the fields follow the order in which the enum
   * constants are declared. The function supplies one field for each constant.
   */
  public static <E extends Enum> Datatype newRecordFromEnum(long id, QName qName, Class<E> enumClass, Function<E, NamedTypedValue> f) {
    E[] all = (E[]) Iterators.toArray(EnumSet.allOf(enumClass).iterator(), enumClass);
    DatatypeBuilder dtBuilder = DatatypeBuilder.recordBuilder(id);
    for (E element : all) {
      dtBuilder.addFields(f.apply(element));
    }
    return dtBuilder.name(qName.getLocalPart()).qName(qName).build();
  }
}
