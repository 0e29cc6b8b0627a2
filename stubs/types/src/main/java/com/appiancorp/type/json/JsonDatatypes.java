// Small replacement for an external package that no registry serves, written from this project's
// callers.
package com.appiancorp.type.json;

import com.appiancorp.suiteapi.type.Datatype;
import com.appiancorp.suiteapi.type.NamedTypedValue;
import com.appiancorp.suiteapi.type.TypedValue;
import com.appiancorp.type.ExtendedDataTypeProvider;
import com.appiancorp.type.TalsatraTypeLong;

import java.util.List;

import javax.xml.namespace.QName;

/**
 * Datatypes as TypedValues: a list of DATATYPE descriptor records (fields "id", "qualifiedName",
 * "name", "base", "foundation", "list", "typeof", "instanceProperties"), each property a
 * DATATYPE_PROPERTY record ("name", "instanceType"). The descriptor types come from the provider,
 * whose bootstrap types must define them; fields are found by name. Type properties and flags are
 * not kept: the types written are never system types.
 */
public final class JsonDatatypes {

  private JsonDatatypes() {
  }

  /**
   * A LIST_OF_DATATYPE value, in the order given.
   */
  public static TypedValue toTypedValue(List<Datatype> datatypes, ExtendedDataTypeProvider dtp) {
    Datatype desc = dtp.getType(TalsatraTypeLong.DATATYPE);
    Datatype propDesc = dtp.getType(TalsatraTypeLong.DATATYPE_PROPERTY);
    Object[] items = new Object[datatypes.size()];
    for (int i = 0; i < items.length; i++) {
      Datatype dt = datatypes.get(i);
      Object[] v = new Object[desc.getInstanceProperties().length];
      set(v, desc, "id", dt.getId());
      set(v, desc, "qualifiedName", dt.getQualifiedName().toString());
      set(v, desc, "name", dt.getName());
      set(v, desc, "base", dt.getBase());
      set(v, desc, "foundation", dt.getFoundation());
      set(v, desc, "list", dt.getList());
      set(v, desc, "typeof", dt.getTypeof());
      NamedTypedValue[] props = dt.getInstanceProperties();
      Object[] propValues = new Object[props.length];
      for (int j = 0; j < props.length; j++) {
        Object[] p = new Object[propDesc.getInstanceProperties().length];
        set(p, propDesc, "name", props[j].getName());
        set(p, propDesc, "instanceType", props[j].getInstanceType());
        propValues[j] = p;
      }
      set(v, desc, "instanceProperties", propValues);
      items[i] = v;
    }
    return new TypedValue(TalsatraTypeLong.LIST_OF_DATATYPE, items);
  }

  /**
   * The datatype a DATATYPE record describes. Referenced type ids are kept as they are, not
   * resolved.
   */
  public static Datatype toDatatype(TypedValue tv, ExtendedDataTypeProvider dtp) {
    Datatype desc = dtp.getType(tv.getInstanceType());
    Datatype propDesc = dtp.getType(TalsatraTypeLong.DATATYPE_PROPERTY);
    Object[] v = (Object[]) tv.getValue();
    Datatype dt = new Datatype();
    dt.setId((Long) get(v, desc, "id"));
    dt.setQualifiedName(QName.valueOf((String) get(v, desc, "qualifiedName")));
    dt.setName((String) get(v, desc, "name"));
    dt.setBase((Long) get(v, desc, "base"));
    dt.setFoundation((Long) get(v, desc, "foundation"));
    dt.setList((Long) get(v, desc, "list"));
    dt.setTypeof((Long) get(v, desc, "typeof"));
    Object[] propValues = (Object[]) get(v, desc, "instanceProperties");
    NamedTypedValue[] props = new NamedTypedValue[propValues.length];
    for (int j = 0; j < props.length; j++) {
      Object[] p = (Object[]) propValues[j];
      props[j] = new NamedTypedValue((String) get(p, propDesc, "name"), (Long) get(p, propDesc, "instanceType"));
    }
    dt.setInstanceProperties(props);
    return dt;
  }

  private static void set(Object[] record, Datatype desc, String field, Object value) {
    record[index(desc, field)] = value;
  }

  private static Object get(Object[] record, Datatype desc, String field) {
    return record[index(desc, field)];
  }

  private static int index(Datatype desc, String field) {
    NamedTypedValue[] props = desc.getInstanceProperties();
    for (int i = 0; i < props.length; i++) {
      if (field.equals(props[i].getName())) {
        return i;
      }
    }
    throw new IllegalStateException("Descriptor " + desc + " has no field " + field);
  }
}
