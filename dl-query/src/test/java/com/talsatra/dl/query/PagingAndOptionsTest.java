/*
 * Checks PagingInfo's sort handling, its zero-based conversion, equality and JSON round trip, and
 * the QueryOptions builder, the limits it enables and its JSON round trip.
 */
package com.talsatra.dl.query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class PagingAndOptionsTest {

  @Test
  public void pagingWithSortRoundTripsThroughJsonMap() {
    // Start index 11 with batch size 20, sorted by name ascending and then by age descending.
    PagingInfo pi = new PagingInfo(11, 20, SortInfo.asc("name"), SortInfo.desc("age"));
    assertTrue(pi.hasSort());
    assertEquals(Arrays.asList(new SortInfo("name", true), new SortInfo("age", false)), pi.getSort());
    assertFalse(pi.getSort().get(1).isAscending());
    assertFalse(pi.getSort().get(0).isSortByRelevance());
    // Only the start index moves down by one, from 11 to 10; the sort is kept as it was.
    PagingInfo zero = pi.toZeroBased();
    assertEquals(10, zero.getStartIndex());
    assertEquals(pi.getSort(), zero.getSort());
    // A single ascending sort on name is not equal to the two-field sort.
    assertNotEquals(pi, new PagingInfo(11, 20, "name", true));
    assertFalse(PagingInfo.all().hasSort());
    assertEquals(PagingInfo.UNLIMITED_BATCH_SIZE, PagingInfo.all().getBatchSize());

    // The JSON map round trip must keep both equals and hashCode.
    PagingInfo back = PagingInfo.fromJsonMap(pi.toJsonMap());
    assertEquals(pi, back);
    assertEquals(pi.hashCode(), back.hashCode());
  }

  @Test
  public void queryOptionsBuilderAndJsonMap() {
    // Setting a data limit and a timeout enables each of them; the defaults enable neither.
    QueryOptions opts = QueryOptions.builder().dataLimitInBytes(1000).cardinalityPrecisionThreshold(5).timeoutMs(300).build();
    assertTrue(opts.isDataLimitEnabled());
    assertTrue(opts.isTimeoutEnabled());
    assertFalse(QueryOptions.getDefault().isDataLimitEnabled());
    assertFalse(QueryOptions.getDefault().isTimeoutEnabled());

    QueryOptions back = QueryOptions.fromJsonMap(opts.toJsonMap());
    assertEquals(opts, back);
    assertEquals(1000, back.getDataLimitInBytes());
    assertEquals(5, back.getCardinalityPrecisionThreshold());
    assertEquals(300, back.getTimeoutMs());
  }
}
