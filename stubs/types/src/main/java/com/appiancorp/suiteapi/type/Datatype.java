// Small replacement for an external package that no registry serves, written from this project's
// callers.
package com.appiancorp.suiteapi.type;

import com.appiancorp.type.TalsatraTypeLong;

import java.util.Objects;

import javax.xml.namespace.QName;

/**
 * Description of a datatype. The base is the type it derives from, the foundation the system type
 * at the root of that chain; typeof is the item type of a list type and the type's own id
 * otherwise; list is the id of the list type of this type, or null. Equality is by id and
 * qualified name.
 */
public class Datatype {
  /** Flag bit of system (bootstrap) types. */
  private static final int SYSTEM_FLAG = 8;

  private Long id;
  private QName qualifiedName;
  private String name;
  private Long base;
  private Long foundation;
  private Long list;
  private Long typeof;
  private NamedTypedValue[] typeProperties = new NamedTypedValue[0];
  private NamedTypedValue[] instanceProperties = new NamedTypedValue[0];
  private int flags;

  public Long getId() {
    return id;
  }

  public void setId(Long id) {
    this.id = id;
  }

  public QName getQualifiedName() {
    return qualifiedName;
  }

  public void setQualifiedName(QName qualifiedName) {
    this.qualifiedName = qualifiedName;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getNameWithinNamespace() {
    return qualifiedName.getLocalPart();
  }

  public Long getBase() {
    return base;
  }

  public void setBase(Long base) {
    this.base = base;
  }

  public Long getFoundation() {
    return foundation;
  }

  public void setFoundation(Long foundation) {
    this.foundation = foundation;
  }

  public Long getList() {
    return list;
  }

  public void setList(Long list) {
    this.list = list;
  }

  public Long getTypeof() {
    return typeof;
  }

  public void setTypeof(Long typeof) {
    this.typeof = typeof;
  }

  public void setTypeProperties(NamedTypedValue[] typeProperties) {
    this.typeProperties = typeProperties;
  }

  /**
   * The fields of a record, in declaration order; empty for other types.
   */
  public NamedTypedValue[] getInstanceProperties() {
    return instanceProperties;
  }

  public void setInstanceProperties(NamedTypedValue[] instanceProperties) {
    this.instanceProperties = instanceProperties;
  }

  /**
   * The first instance property with exactly this name, or null.
   */
  public NamedTypedValue getInstanceProperty(String propertyName) {
    for (NamedTypedValue p : instanceProperties) {
      if (propertyName.equals(p.getName())) {
        return p;
      }
    }
    return null;
  }

  public void setFlags(int flags) {
    this.flags = flags;
  }

  public boolean isListType() {
    return TalsatraTypeLong.LIST.equals(base);
  }

  public boolean isRecordType() {
    return TalsatraTypeLong.RECORD.equals(foundation);
  }

  /**
   * True for system types, which every type provider knows from the start.
   */
  public boolean isFoundationType() {
    return (flags & SYSTEM_FLAG) != 0;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof Datatype)) {
      return false;
    }
    Datatype that = (Datatype) o;
    return Objects.equals(id, that.id) && Objects.equals(qualifiedName, that.qualifiedName);
  }

  @Override
  public int hashCode() {
    return Objects.hash(id, qualifiedName);
  }

  @Override
  public String toString() {
    return "Datatype[id=" + id + ", qname=" + qualifiedName + ", name=" + name + ", base=" + base
        + ", foundation=" + foundation + ", typeof=" + typeof + "]";
  }
}
