/*
 * Checks that Selection keeps only visible columns and survives a JSON round trip, and that
 * Aggregation splits grouping columns from function columns, prints them as expected and keeps the
 * split through a JSON round trip.
 */
package com.talsatra.dl.query;

import static com.talsatra.dl.query.AggregationColumn.day;
import static com.talsatra.dl.query.AggregationColumn.group;
import static com.talsatra.dl.query.AggregationColumn.sum;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class ProjectionTest {

  @Test
  public void selectionKeepsVisibleColumnsAndRoundTrips() {
    // Column a has the alias "x" and is shown; b is hidden.
    Column a = Column.column("a", "x");
    Column b = Column.column("b", false);
    Selection sel = new Selection(Lists.newArrayList(a, b));
    // Columns.IS_VISIBLE drops the hidden b.
    assertEquals(ImmutableList.of(a), ImmutableList.copyOf(Collections2.filter(sel.getColumns(), Columns.IS_VISIBLE)));
    assertEquals("Selection[a as x (show), b (hide)]", sel.toString());
    assertEquals(sel, Selection.fromJsonMap(sel.toJsonMap()));
  }

  @Test
  public void aggregationSplitsGroupingAndFunctionColumns() {
    AggregationColumn g = group("g", "G", false);
    AggregationColumn d = day("t", "d");
    AggregationColumn s = sum("v");
    // With a null function, aggregation builds a column equal to the hidden grouping column g.
    AggregationColumn nullFn = AggregationColumn.aggregation("g", "G", false, null);
    assertEquals(g, nullFn);
    assertFalse(s.isGrouping());

    // Grouping columns g and d keep their order; the sum column s is the only function column.
    Aggregation agg = new Aggregation(Arrays.asList(g, d, s));
    assertEquals(Arrays.asList(g, d), ImmutableList.copyOf(agg.getGroupByColumns()));
    assertEquals(Arrays.asList(s), ImmutableList.copyOf(agg.getFunctionColumns()));
    List<AggregationColumn> visible = ImmutableList.copyOf(Collections2.filter(agg.getColumns(), Columns.IS_VISIBLE));
    // g was built hidden, so only d and s are visible.
    assertEquals(Arrays.asList(d, s), visible);
    assertEquals("group(INTERVAL_DAY(t)) as d (show)", d.toString());

    Aggregation back = Aggregation.fromJsonMap(agg.toJsonMap());
    assertEquals(agg, back);
    // The grouping split survives the round trip.
    assertEquals(Arrays.asList(g, d), ImmutableList.copyOf(back.getGroupByColumns()));
  }
}
