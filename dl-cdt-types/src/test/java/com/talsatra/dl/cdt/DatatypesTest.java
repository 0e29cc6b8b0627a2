/*
 * Tests Datatypes helpers that resolve dotted property paths through records registered in an
 * InMemoryExtendedDataTypeProvider, and that detect lists on the way. Each test gets a fresh
 * provider holding the bootstrap types plus JOB, CHILD and CHILD_LIST. Lookups go by type id
 * through the provider, so the ids 10, 11 and 12 must all be registered.
 */
package com.talsatra.dl.cdt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.appiancorp.suiteapi.type.Datatype;
import com.appiancorp.suiteapi.type.NamedTypedValue;
import com.appiancorp.type.TalsatraTypeLong;

import org.junit.Test;

public class DatatypesTest {
  // job: a Integer, child List of child, b List of Text; child: foo Integer, bar List of Integer
  private static final Datatype CHILD = DatatypeBuilder.recordBuilder(11, new String[] {"foo", "bar"},
      new Long[] {TalsatraTypeLong.INTEGER, TalsatraTypeLong.LIST_OF_INTEGER}).build();
  /**
   * Id 12 is the type of JOB's "child" field, so the path "child.foo" passes through a list.
   */
  private static final Datatype CHILD_LIST = DatatypeBuilder.listBuilder(12, CHILD).build();
  private static final Datatype JOB = DatatypeBuilder.recordBuilder(10, new String[] {"a", "child", "b"},
      new Long[] {TalsatraTypeLong.INTEGER, 12L, TalsatraTypeLong.LIST_OF_STRING}).build();

  private static InMemoryExtendedDataTypeProvider dtp() {
    InMemoryExtendedDataTypeProvider dtp = InMemoryExtendedDataTypeProvider.getInstanceWithBootstrapTypes();
    dtp.addDatatypes(JOB, CHILD, CHILD_LIST);
    return dtp;
  }

  @Test
  public void nestedPropertiesByDottedPath() {
    InMemoryExtendedDataTypeProvider dtp = dtp();
    // "child" is index 1 in JOB and "foo" is index 0 in CHILD, which gives {1, 0}. The instance
    // type of "child" is the list id 12 itself, while "child.foo" resolves through the list item
    // to INTEGER.
    assertArrayEquals(new int[] {1, 0}, Datatypes.getNestedPropertyIndexes(10L, "child.foo", dtp));
    assertEquals(TalsatraTypeLong.INTEGER, Datatypes.getNestedPropertyInstanceType(10L, "child.foo", dtp));
    assertEquals(Long.valueOf(12), Datatypes.getNestedPropertyInstanceType(10L, "child", dtp));
    // The returned property is named by the whole dotted path, not just its last segment.
    assertEquals(new NamedTypedValue("child.foo", TalsatraTypeLong.INTEGER), Datatypes.getNestedProperty(JOB, "child.foo", dtp));
    // On DICTIONARY, any path is expected to give an unnamed VARIANT property instead of failing.
    assertEquals(new NamedTypedValue(TalsatraTypeLong.VARIANT),
        Datatypes.getNestedProperty(dtp.getType(TalsatraTypeLong.DICTIONARY), "any.thing", dtp));
  }

  @Test
  public void listDetection() {
    InMemoryExtendedDataTypeProvider dtp = dtp();
    assertTrue(Datatypes.isList(CHILD_LIST));
    assertFalse(Datatypes.isList(JOB));
    // "b" is a list but is not below one, so it is false. "child.foo" sits under the list "child",
    // so it is true.
    assertFalse(Datatypes.isDescendantOfList(10L, "a", dtp));
    assertFalse(Datatypes.isDescendantOfList(10L, "b", dtp));
    assertTrue(Datatypes.isDescendantOfList(10L, "child.foo", dtp));
    // "child.bar" is a list inside a list, and it is refused with an IllegalStateException naming
    // that case.
    IllegalStateException e = assertThrows(IllegalStateException.class,
        () -> Datatypes.getNestedPropertyInstanceType(10L, "child.bar", dtp));
    assertTrue(e.getMessage().contains("the property and one of its ancestors are lists"));
  }

  @Test
  public void badPathIsRefused() {
    InMemoryExtendedDataTypeProvider dtp = dtp();
    // Both an unknown field ("nope") and a step into a primitive field ("a.foo") are refused with
    // IllegalStateException.
    assertThrows(IllegalStateException.class, () -> Datatypes.getNestedPropertyIndexes(10L, "child.nope", dtp));
    assertThrows(IllegalStateException.class, () -> Datatypes.getNestedPropertyInstanceType(10L, "a.foo", dtp));
  }
}
