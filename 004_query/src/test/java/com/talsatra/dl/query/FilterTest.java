package com.talsatra.dl.query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class FilterTest {

  private static class Expr extends LogicalExpression<Object> {
    @SafeVarargs
    Expr(LogicalOperator op, Criteria<Object>... conditions) {
      super(op, conditions);
    }
  }

  private static Filter<Object> f(String field, FilterOperator op, Object value) {
    return new GenericFilter(field, op, value);
  }

  @Test
  public void filterRules() {
    Filter<Object> nested = f("a.b.c", FilterOperator.EQUALS, 5);
    assertEquals(5, nested.getValue());
    assertTrue(nested.isFieldNested());
    assertEquals("a.b", nested.getBaseField());
    assertFalse(f("a", FilterOperator.IS_NULL, null).isFieldNested());
    assertNull(f("a", FilterOperator.IS_NULL, null).getBaseField());

    assertEquals(nested, f("a.b.c", FilterOperator.EQUALS, 5));
    assertEquals(nested.hashCode(), f("a.b.c", FilterOperator.EQUALS, 5).hashCode());
    assertNotEquals(nested, f("a.b.c", FilterOperator.EQUALS, 6));
    assertNotEquals(nested, f("a.b.c", FilterOperator.NOT_EQUALS, 5));
    assertEquals("a.b.c = 5", nested.toString());

    Filter<Object> other = f("x", FilterOperator.GREATER_THAN, 1);
    Criteria<Object> tree = new Expr(LogicalOperator.AND, other, new Expr(LogicalOperator.NOT, f("a.b.c", FilterOperator.EQUALS, 5)));
    List<Filter<Object>> both = Arrays.asList(nested, other);
    assertTrue(Filter.containsFilters(tree, both));
    assertTrue(Filter.containsFilters(other, Collections.singletonList(other)));
    assertFalse(Filter.containsFilters(other, both));
    assertFalse(Filter.containsFilters(tree, Arrays.asList(nested, f("x", FilterOperator.GREATER_THAN, 2))));
    assertTrue(Filter.containsFilters(tree, Collections.<Filter<Object>>emptyList()));
  }
}
