/*
 * Tests the Datatype objects that DatatypeBuilder's static factories produce: plain records, lists
 * of records, extended records, system foundation types, records carrying an attributes record,
 * record-and-list pairs and records built from enum constants. Each test builds a type and asserts
 * on its id, qualified name, display name, base, foundation, typeof, list id, type flags and
 * property names.
 */
package com.talsatra.dl.cdt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.appiancorp.suiteapi.type.Datatype;
import com.appiancorp.suiteapi.type.NamedTypedValue;
import com.appiancorp.type.TalsatraTypeLong;

import java.util.List;

import javax.xml.namespace.QName;

import org.junit.Test;

public class DatatypeBuilderTest {
  private static final Long STRING = TalsatraTypeLong.STRING;
  private static final Long INTEGER = TalsatraTypeLong.INTEGER;

  /**
   * Two constants in declaration order RED then GREEN; newRecordFromEnum is expected to keep that
   * order in the property names.
   */
  private enum Color { RED, GREEN }

  @Test
  public void record() {
    // With no qName or name set, the expected defaults are namespace "NS", local name "42" and
    // display name "Type 42". Base and foundation are both RECORD, typeof is the record's own id,
    // and getList is null because no list id was given.
    Datatype dt = DatatypeBuilder.recordBuilder(42, new String[] {"a", "b"}, new Long[] {STRING, INTEGER}).build();
    assertEquals(Long.valueOf(42), dt.getId());
    assertEquals(new QName("NS", "42"), dt.getQualifiedName());
    assertEquals("Type 42", dt.getName());
    assertEquals(TalsatraTypeLong.RECORD, dt.getBase());
    assertEquals(TalsatraTypeLong.RECORD, dt.getFoundation());
    assertEquals(Long.valueOf(42), dt.getTypeof());
    assertNull(dt.getList());
    assertTrue(dt.isRecordType());
    assertFalse(dt.isListType() || dt.isFoundationType());
    // Fields are expected in array order, pairing names and types by index.
    assertArrayEquals(new NamedTypedValue[] {new NamedTypedValue("a", STRING), new NamedTypedValue("b", INTEGER)},
        dt.getInstanceProperties());
  }

  @Test
  public void list() {
    // The list's qualified name is expected to be the item's local name plus "?list" in the item's
    // namespace, here "Person?list" in "urn:x". Its typeof is the item id 42, not the list id 43.
    Datatype item = DatatypeBuilder.recordBuilder(42).qName("urn:x", "Person").name("Person").build();
    Datatype list = DatatypeBuilder.listBuilder(43, item).build();
    assertEquals(new QName("urn:x", "Person?list"), list.getQualifiedName());
    assertEquals("List of Person", list.getName());
    assertEquals(Long.valueOf(42), list.getTypeof());
    // The list is detected both by the Datatype's own flag and by Datatypes.isList.
    assertTrue(list.isListType() && Datatypes.isList(list));
    assertFalse(list.isRecordType() || list.isFoundationType());
  }

  @Test
  public void extendedRecord() {
    // Extended record 44 gets base 42, the parent record's id, but its foundation stays RECORD.
    // The field names f0, f1 follow the position of each given type.
    Datatype dt = DatatypeBuilder.newExtendedRecordWithAutoFieldNames(44, 42, STRING, INTEGER);
    assertEquals(Long.valueOf(42), dt.getBase());
    assertEquals(TalsatraTypeLong.RECORD, dt.getFoundation());
    assertTrue(dt.isRecordType());
    assertEquals(List.of("f0", "f1"), Datatypes.getPropertyNames(dt));
  }

  @Test
  public void systemType() {
    // A system type is its own base and foundation, here 7. The system list 8 of 7 counts as both
    // a list and a foundation type.
    Datatype dt = DatatypeBuilder.systemDtBuilder(7).build();
    assertEquals(Long.valueOf(7), dt.getBase());
    assertEquals(Long.valueOf(7), dt.getFoundation());
    assertTrue(dt.isFoundationType());
    Datatype list = DatatypeBuilder.systemDtListBuilder(8, 7).build();
    assertEquals(Long.valueOf(7), list.getTypeof());
    assertTrue(list.isListType() && list.isFoundationType());
  }

  @Test
  public void attributesRecord() {
    // The last argument is true here, and the attributes record 51 is then expected to start with
    // "@nil" of type BOOLEAN before "lang". In the parent it becomes a field "@attributes" that is
    // listed before "x", even though "x" was added first.
    DatatypeBuilder b = DatatypeBuilder.recordBuilder(42).addField("x", STRING)
        .addAttributesRecord(51L, new String[] {"lang"}, new Long[] {STRING}, true);
    Datatype dt = b.build();
    assertEquals(List.of("@attributes", "x"), Datatypes.getPropertyNames(dt));
    assertEquals(Long.valueOf(51), dt.getInstanceProperty("@attributes").getInstanceType());
    // getAttributesRecord returns that attributes record as its own Datatype, with id 51.
    Datatype attributes = b.getAttributesRecord();
    assertEquals(Long.valueOf(51), attributes.getId());
    assertArrayEquals(new NamedTypedValue[] {new NamedTypedValue("@nil", TalsatraTypeLong.BOOLEAN), new NamedTypedValue("lang", STRING)},
        attributes.getInstanceProperties());
  }

  @Test
  public void newRecordAndList() {
    // The result is the record at index 0 and its list at index 1. Each refers to the other: the
    // record's getList is 43, and the list's typeof is 42.
    List<Datatype> types = DatatypeBuilder.newRecordAndList(new QName("urn:x", "Person"), 42, 43, new String[] {"id"}, new Long[] {INTEGER});
    Datatype record = types.get(0);
    Datatype list = types.get(1);
    assertEquals("Person", record.getName());
    assertEquals(Long.valueOf(43), record.getList());
    assertEquals(Long.valueOf(42), list.getTypeof());
    assertEquals(new QName("urn:x", "Person?list"), list.getQualifiedName());
  }

  @Test
  public void newRecordFromEnum() {
    // The function maps each enum constant to one field, RED to "red" and GREEN to "green". The
    // given QName supplies both the qualified name and the display name "Colors".
    Datatype dt = DatatypeBuilder.newRecordFromEnum(42, new QName("urn:x", "Colors"), Color.class,
        c -> new NamedTypedValue(c.name().toLowerCase(), INTEGER));
    assertEquals(new QName("urn:x", "Colors"), dt.getQualifiedName());
    assertEquals("Colors", dt.getName());
    assertEquals(List.of("red", "green"), Datatypes.getPropertyNames(dt));
  }
}
