/*
 * Checks the criteria types of the query module: the filter factory methods, the logical
 * expression factories, the search builder, the JSON map form and the filter helpers. Every round
 * trip goes through toJsonMap and back through fromJsonMap against one provider that holds only
 * the bootstrap types. Each round trip then compares the result with the original using equals.
 * The fixtures V, A and B are shared constants that several tests build trees from.
 */
package com.talsatra.dl.query.cdt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.talsatra.dl.cdt.InMemoryExtendedDataTypeProvider;
import com.talsatra.dl.query.Filter;
import com.talsatra.dl.query.FilterOperator;
import com.talsatra.dl.query.LogicalOperator;
import com.talsatra.dl.query.SearchType;
import com.appiancorp.suiteapi.type.TypedValue;
import com.appiancorp.type.ExtendedDataTypeProvider;
import com.appiancorp.type.TalsatraTypeLong;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class CdtCriteriaTest {

  /**
   * Only bootstrap types are needed here, because every value below is a STRING or INTEGER, and
   * both are registered by getInstanceWithBootstrapTypes.
   */
  private static final ExtendedDataTypeProvider DTP = InMemoryExtendedDataTypeProvider.getInstanceWithBootstrapTypes();
  private static final TypedValue V = new TypedValue(TalsatraTypeLong.STRING, "x");
  private static final CdtFilter A = CdtFilter.eq("a", V);
  /**
   * B carries an INTEGER value, so the round trips cover a second primitive type besides the
   * STRING in V.
   */
  private static final CdtFilter B = CdtFilter.gt("b", new TypedValue(TalsatraTypeLong.INTEGER, 5L));

  /**
   * Serializes and parses against the same provider, so type ids written into the map resolve back
   * to the same types; the result is typed as CdtCriteria, so checks depend on equals of the
   * concrete class.
   */
  private static CdtCriteria roundTrip(CdtCriteria c) {
    return CdtCriteria.fromJsonMap(c.toJsonMap(DTP), DTP);
  }

  @Test
  public void filterFactoriesAndJsonRoundTrip() {
    // Each row pairs a factory call with the operator it must set; aliases such as neq and
    // notEquals, or gt and greaterThan, are both listed so both are held to the same operator.
    Object[][] cases = {
        {CdtFilter.filter("f", FilterOperator.BETWEEN, V), FilterOperator.BETWEEN},
        {CdtFilter.eq("f", V), FilterOperator.EQUALS}, {CdtFilter.isNull("f"), FilterOperator.IS_NULL},
        {CdtFilter.startsWith("f", V), FilterOperator.STARTS_WITH}, {CdtFilter.endsWith("f", V), FilterOperator.ENDS_WITH},
        {CdtFilter.includes("f", V), FilterOperator.INCLUDES}, {CdtFilter.in("f", V), FilterOperator.IN},
        {CdtFilter.notEquals("f", V), FilterOperator.NOT_EQUALS}, {CdtFilter.neq("f", V), FilterOperator.NOT_EQUALS},
        {CdtFilter.notNull("f"), FilterOperator.NOT_NULL}, {CdtFilter.notStartsWith("f", V), FilterOperator.NOT_STARTS_WITH},
        {CdtFilter.notEndsWith("f", V), FilterOperator.NOT_ENDS_WITH}, {CdtFilter.notIncludes("f", V), FilterOperator.NOT_INCLUDES},
        {CdtFilter.notIn("f", V), FilterOperator.NOT_IN}, {CdtFilter.greaterThan("f", V), FilterOperator.GREATER_THAN},
        {CdtFilter.gt("f", V), FilterOperator.GREATER_THAN}, {CdtFilter.greaterThanOrEqual("f", V), FilterOperator.GREATER_EQUALS_THAN},
        {CdtFilter.gte("f", V), FilterOperator.GREATER_EQUALS_THAN}, {CdtFilter.lessThan("f", V), FilterOperator.LESS_THAN},
        {CdtFilter.lt("f", V), FilterOperator.LESS_THAN}, {CdtFilter.lessThanOrEqual("f", V), FilterOperator.LESS_EQUALS_THAN},
        {CdtFilter.lte("f", V), FilterOperator.LESS_EQUALS_THAN}, {CdtFilter.contains("f", V), FilterOperator.CONTAINS},
        {CdtFilter.containsAny("f", V), FilterOperator.CONTAINS_ANY}};
    for (Object[] c : cases) {
      CdtFilter f = (CdtFilter) c[0];
      FilterOperator op = (FilterOperator) c[1];
      assertEquals("f", f.getField());
      assertEquals(op, f.getOperator());
      // IS_NULL and NOT_NULL factories take no value, so their value must be null; every other row
      // was built with V.
      assertEquals(op == FilterOperator.IS_NULL || op == FilterOperator.NOT_NULL ? null : V, f.getValue());
      assertEquals(f, roundTrip(f));
    }
    assertEquals(B, roundTrip(B));
    // Unlike the single-value filter(..., BETWEEN, V) row above, the two-bound between does not
    // yield a filter but expands into gte of the lower bound AND lte of the upper one.
    CdtCriteria between = CdtFilter.between("f", V, V);
    assertEquals(CdtLogicalExpression.and(CdtFilter.gte("f", V), CdtFilter.lte("f", V)), between);
    assertEquals(between, roundTrip(between));
  }

  @Test
  public void logicalExpressionFactoriesAndJsonRoundTrip() {
    List<CdtCriteria> ab = Arrays.asList(A, B);
    // Varargs, array, list and operation(...) forms of AND must all give the same operator and the
    // same ordered condition list.
    for (CdtLogicalExpression le : Arrays.asList(CdtLogicalExpression.and(A, B), CdtLogicalExpression.and(new CdtCriteria[] {A, B}),
        CdtLogicalExpression.and(ab), CdtLogicalExpression.operation(LogicalOperator.AND, A, B))) {
      assertEquals(LogicalOperator.AND, le.getOperator());
      assertEquals(ab, le.getConditions());
    }
    for (CdtLogicalExpression le : Arrays.asList(CdtLogicalExpression.or(A, B), CdtLogicalExpression.or(new CdtCriteria[] {A, B}),
        CdtLogicalExpression.or(ab), CdtLogicalExpression.operation(LogicalOperator.OR, ab))) {
      assertEquals(LogicalOperator.OR, le.getOperator());
      assertEquals(ab, le.getConditions());
    }
    // A one-condition AND or OR stays a one-element expression at factory level; collapsing it is
    // left to CdtQuery.build.
    assertEquals(Collections.singletonList(A), CdtLogicalExpression.and(A).getConditions());
    assertEquals(LogicalOperator.OR, CdtLogicalExpression.or(A).getOperator());
    // not accepts a single criterion or a one-element list, and both give equal expressions.
    assertEquals(CdtLogicalExpression.not(A), CdtLogicalExpression.not(Collections.singletonList(A)));
    assertEquals(LogicalOperator.NOT, CdtLogicalExpression.not(A).getOperator());

    // Mixes AND, NOT over a search and a null filter inside an OR, so the round trip covers
    // nesting and all three criteria kinds at once.
    CdtLogicalExpression tree = CdtLogicalExpression.or(CdtLogicalExpression.and(A, B),
        CdtLogicalExpression.not(CdtSearch.builder("s", "q").build()), CdtFilter.isNull("n"));
    assertEquals(tree, roundTrip(tree));
  }

  @Test
  public void searchBuilderAndJsonRoundTrip() {
    // Defaults of a bare builder: prefix search, quotes not parsed as phrases, no highlighting.
    CdtSearch plain = CdtSearch.builder("f", "quick fox").build();
    assertEquals("f", plain.getField());
    assertEquals("quick fox", plain.getSearchQuery());
    assertEquals(SearchType.prefix, plain.getSearchType());
    assertFalse(plain.isParseQuotesAsPhraseQueries());
    assertFalse(plain.isHighlightResults());

    // highlight sets both tags and the snippet length and also turns highlighting on.
    CdtSearch full = CdtSearch.builder("f", "q").searchType(SearchType.fuzzy).parseQuotesAsPhraseQuery().highlight("<b>", "</b>", 40).build();
    assertEquals(SearchType.fuzzy, full.getSearchType());
    assertTrue(full.isParseQuotesAsPhraseQueries());
    assertTrue(full.isHighlightResults());
    assertEquals("<b>", full.getStartTag());
    assertEquals("</b>", full.getEndTag());
    assertEquals(40, full.getSnippetLength());

    // A non-default search type is used so the round trip shows the type itself is serialized
    // rather than restored as the default.
    CdtSearch typed = CdtSearch.builder("f", "q").searchType(SearchType.contains).build();
    assertEquals(typed, roundTrip(typed));
  }

  @Test
  public void filterHelpers() {
    CdtCriteria tree = CdtLogicalExpression.and(A, CdtLogicalExpression.or(B, CdtFilter.isNull("c")));
    // containsFilters is true only when every listed filter occurs somewhere in the tree,
    // including inside the nested OR; filters match by equality, so a freshly built eq("a", V)
    // finds A.
    assertTrue(Filter.containsFilters(tree, Arrays.<Filter<TypedValue>>asList(A, CdtFilter.isNull("c"))));
    // One missing filter, the null check on "d", is enough to make the result false.
    assertFalse(Filter.containsFilters(tree, Arrays.<Filter<TypedValue>>asList(A, CdtFilter.isNull("d"))));
    assertTrue(Filter.containsFilters(A, Collections.<Filter<TypedValue>>singletonList(CdtFilter.eq("a", V))));

    CdtFilter nested = CdtFilter.eq("a.b.c", V);
    assertTrue(nested.isFieldNested());
    // The base field is everything before the last dot: "a.b.c" gives "a.b"; a field with no dot
    // has a null base.
    assertEquals("a.b", nested.getBaseField());
    assertFalse(A.isFieldNested());
    assertNull(A.getBaseField());
  }
}
