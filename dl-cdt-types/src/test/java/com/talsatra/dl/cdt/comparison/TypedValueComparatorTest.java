/*
 * Tests the order that TypedValueComparator puts TypedValues in, and TypedValueEquivalence's
 * equality and hashing. It covers primitives, nulls, lists, records, dictionaries and variants.
 * All tests share one provider, in which record 20 has an INTEGER field and a STRING field and
 * record 21 extends 20 with one INTEGER field.
 */
package com.talsatra.dl.cdt.comparison;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.appiancorp.suiteapi.type.TypedValue;
import com.appiancorp.type.TalsatraTypeLong;
import com.google.common.collect.ImmutableMap;
import com.talsatra.dl.cdt.DatatypeBuilder;
import com.talsatra.dl.cdt.InMemoryExtendedDataTypeProvider;

import java.sql.Timestamp;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

public class TypedValueComparatorTest {
  private static final Long STRING = TalsatraTypeLong.STRING;
  private static final Long INTEGER = TalsatraTypeLong.INTEGER;
  /**
   * The provider is static and shared; the static block registers types 20 and 21 before any test
   * runs.
   */
  private static final InMemoryExtendedDataTypeProvider DTP = InMemoryExtendedDataTypeProvider.getInstanceWithBootstrapTypes();
  private static final TypedValueComparator CMP = new TypedValueComparator(DTP);

  static {
    DTP.addDatatypes(DatatypeBuilder.newRecordWithAutoFieldNames(20, INTEGER, STRING),
        DatatypeBuilder.newExtendedRecordWithAutoFieldNames(21, 20, INTEGER));
  }

  private static TypedValue tv(Long type, Object value) {
    return new TypedValue(type, value);
  }

  /**
   * Checks both argument orders, so that a pair passes only if the comparator is antisymmetric for
   * it.
   */
  private static void assertLess(TypedValue left, TypedValue right) {
    assertTrue(left + " < " + right, CMP.compare(left, right) < 0);
    assertTrue(right + " > " + left, CMP.compare(right, left) > 0);
  }

  /**
   * Takes alternating keys and values, with STRING keys and INTEGER values. LinkedHashMap keeps
   * insertion order, so tests can show that the order does not change the result.
   */
  private static Map<TypedValue, TypedValue> dict(Object... keysAndValues) {
    Map<TypedValue, TypedValue> m = new LinkedHashMap<>();
    for (int i = 0; i < keysAndValues.length; i += 2) {
      m.put(tv(STRING, keysAndValues[i]), tv(INTEGER, keysAndValues[i + 1]));
    }
    return m;
  }

  @Test
  public void primitives() {
    assertLess(tv(STRING, "a"), tv(STRING, "b"));
    assertLess(tv(INTEGER, 2L), tv(INTEGER, 10L));
    assertLess(tv(TalsatraTypeLong.DOUBLE, -0.5), tv(TalsatraTypeLong.DOUBLE, 0.5));
    assertLess(tv(TalsatraTypeLong.BOOLEAN, 0L), tv(TalsatraTypeLong.BOOLEAN, 1L));
    assertLess(tv(TalsatraTypeLong.TIMESTAMP, new Timestamp(1)), tv(TalsatraTypeLong.TIMESTAMP, new Timestamp(2)));
    // Equal values compare as 0.
    assertEquals(0, CMP.compare(tv(STRING, "a"), tv(STRING, "a")));
    // different types order by type id
    assertEquals(Integer.signum(STRING.compareTo(INTEGER)), Integer.signum(CMP.compare(tv(STRING, "z"), tv(INTEGER, 1L))));
  }

  @Test
  public void nullsFirst() {
    // A null TypedValue sorts before a TypedValue with a null value, which sorts before "". A null
    // record field sorts first too, so {null, "z"} comes before {1, "a"}.
    assertLess(null, tv(STRING, null));
    assertLess(tv(STRING, null), tv(STRING, ""));
    assertLess(tv(20L, new Object[] {null, "z"}), tv(20L, new Object[] {1L, "a"}));
    assertEquals(0, CMP.compare(null, null));
  }

  @Test
  public void lists() {
    Long list = TalsatraTypeLong.LIST_OF_INTEGER;
    // A shorter list sorts first even when its element is larger: {9} comes before {1, 2}. Lists
    // of equal length compare element by element, so 2 < 3 decides the second pair.
    assertLess(tv(list, new Object[] {9L}), tv(list, new Object[] {1L, 2L}));
    assertLess(tv(list, new Object[] {1L, 2L}), tv(list, new Object[] {1L, 3L}));
  }

  @Test
  public void records() {
    // Record fields compare in field order, so f0 (1 < 2) decides before f1 is looked at.
    assertLess(tv(20L, new Object[] {1L, "b"}), tv(20L, new Object[] {2L, "a"}));
    assertLess(tv(20L, new Object[] {1L, "a"}), tv(20L, new Object[] {1L, "b"}));
    assertLess(tv(21L, new Object[] {1L}), tv(21L, new Object[] {2L}));
  }

  @Test
  public void dictionariesAndVariants() {
    Long dictionary = TalsatraTypeLong.DICTIONARY;
    // A one-entry dictionary sorts before a two-entry one that contains it. Keys compare before
    // values, so "a" < "b" wins even though 5 > 1. Insertion order is ignored: {b:2, a:1} and
    // {a:1, b:3} differ only at b, where 2 < 3.
    assertLess(tv(dictionary, dict("a", 1L)), tv(dictionary, dict("a", 1L, "b", 2L)));
    assertLess(tv(dictionary, dict("a", 5L)), tv(dictionary, dict("b", 1L)));
    assertLess(tv(dictionary, dict("b", 2L, "a", 1L)), tv(dictionary, dict("a", 1L, "b", 3L)));
    // Variants compare by the TypedValues they wrap.
    assertLess(tv(TalsatraTypeLong.VARIANT, tv(INTEGER, 1L)), tv(TalsatraTypeLong.VARIANT, tv(INTEGER, 2L)));
  }

  @Test
  public void equivalence() {
    // Separate arrays with equal elements are equivalent and hash alike. So are dictionaries with
    // a different insertion order and a different Map class. null is equivalent only to null.
    TypedValueEquivalence eq = new TypedValueEquivalence(DTP);
    TypedValue a = tv(20L, new Object[] {1L, "a"});
    TypedValue sameA = tv(20L, new Object[] {1L, "a"});
    assertTrue(eq.equivalent(a, sameA));
    assertEquals(eq.hash(a), eq.hash(sameA));
    assertFalse(eq.equivalent(a, tv(20L, new Object[] {1L, "b"})));
    TypedValue d = tv(TalsatraTypeLong.DICTIONARY, dict("a", 1L, "b", 2L));
    TypedValue sameD = tv(TalsatraTypeLong.DICTIONARY, ImmutableMap.copyOf(dict("b", 2L, "a", 1L)));
    assertTrue(eq.equivalent(d, sameD));
    assertEquals(eq.hash(d), eq.hash(sameD));
    assertTrue(eq.equivalent(null, null));
    assertFalse(eq.equivalent(null, a));
  }
}
