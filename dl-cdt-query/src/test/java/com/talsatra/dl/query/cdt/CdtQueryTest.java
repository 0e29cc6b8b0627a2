/*
 * Checks CdtQuery.Builder: how it assembles projection, criteria and paging, how build normalizes
 * criteria trees, the optional push-down of NOT, JSON round trips, and that built queries keep no
 * link to the builder's lists. The helper built passes one criteria tree through an otherwise
 * empty builder, so only normalization is observed.
 */
package com.talsatra.dl.query.cdt;

import static com.talsatra.dl.query.cdt.CdtLogicalExpression.and;
import static com.talsatra.dl.query.cdt.CdtLogicalExpression.not;
import static com.talsatra.dl.query.cdt.CdtLogicalExpression.or;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.talsatra.dl.cdt.InMemoryExtendedDataTypeProvider;
import com.talsatra.dl.query.Aggregation;
import com.talsatra.dl.query.AggregationColumn;
import com.talsatra.dl.query.Column;
import com.talsatra.dl.query.PagingInfo;
import com.talsatra.dl.query.QueryOptions;
import com.talsatra.dl.query.Selection;
import com.talsatra.dl.query.SortInfo;
import com.appiancorp.suiteapi.type.TypedValue;
import com.appiancorp.type.ExtendedDataTypeProvider;
import com.appiancorp.type.TalsatraTypeLong;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

public class CdtQueryTest {

  private static final ExtendedDataTypeProvider DTP = InMemoryExtendedDataTypeProvider.getInstanceWithBootstrapTypes();
  private static final CdtFilter A = CdtFilter.eq("a", new TypedValue(TalsatraTypeLong.STRING, "x"));
  private static final CdtFilter B = CdtFilter.isNull("b");
  private static final CdtFilter C = CdtFilter.notNull("c");

  private static CdtCriteria built(CdtCriteria c) {
    return CdtQuery.builder().criteria(c).build().getCriteria();
  }

  @Test
  public void builderAssemblesQuery() {
    // Repeated criteria calls are combined under one AND in call order, as the expected and(A, B,
    // C) shows.
    CdtQuery q = CdtQuery.builder().select("a", "b").criteria(A).criteria(B).criteria(C)
        .page(2, 10).sortBy(SortInfo.asc("a")).build();
    assertEquals(new Selection(Arrays.asList(Column.column("a"), Column.column("b"))), q.getProjection());
    assertEquals(and(A, B, C), q.getCriteria());
    // page(2, 10) and sortBy end up in one PagingInfo; without an options call the query carries
    // QueryOptions.getDefault().
    assertEquals(new PagingInfo(2, 10, SortInfo.asc("a")), q.getPagingInfo());
    assertEquals(QueryOptions.getDefault(), q.getOptions());

    // With groupBy and aggregate present, the projection is an Aggregation with the group column
    // first, and the earlier select("x") does not appear in it.
    CdtQuery agg = CdtQuery.builder().select("x").groupBy("g").aggregate(AggregationColumn.sum("n")).build();
    assertEquals(new Aggregation(Arrays.asList(AggregationColumn.group("g"), AggregationColumn.sum("n"))), agg.getProjection());
    // No criteria call leaves the criteria null rather than an empty expression.
    assertNull(agg.getCriteria());

    // singleResult overrides the earlier page(5, 5), giving start index 0 and batch size 1.
    PagingInfo single = CdtQuery.builder().page(5, 5).singleResult().build().getPagingInfo();
    assertEquals(0, single.getStartIndex());
    assertEquals(1, single.getBatchSize());
  }

  @Test
  public void buildRemovesRedundantNesting() {
    // Normalization rules: a one-child AND becomes its child, a double NOT cancels, and NOT over a
    // one-child AND wraps the child directly.
    assertEquals(A, built(and(A)));
    assertEquals(A, built(not(not(A))));
    assertEquals(not(A), built(not(and(A))));
    // Nested expressions with the same operator are flattened into one level, while an OR under an
    // AND is kept as is.
    assertEquals(or(A, B, C), built(or(A, or(B, C))));
    assertEquals(and(A, B, C), built(and(and(A), and(B, and(C)))));
    assertEquals(and(A, or(B, C)), built(and(A, or(B, C))));
  }

  @Test
  public void pushDownNotExpressions() {
    // Traced: not(and(A, or(B, not(not(C))))) becomes or(not(A), not(or(B, C))), then not(or(B,
    // C)) becomes and(not(B), not(C)).
    CdtQuery q = CdtQuery.builder().criteria(not(and(A, or(B, not(not(C)))))).pushDownNotExpressions().build();
    assertEquals(or(not(A), and(not(B), not(C))), q.getCriteria());
    assertEquals(A, CdtQuery.builder().criteria(not(not(A))).pushDownNotExpressions().build().getCriteria());
  }

  @Test
  public void jsonRoundTrip() {
    // Covers aggregation with a count alias, a search criterion, paging sorted by that alias and a
    // custom timeout; the query below covers a plain selection with no criteria or paging.
    CdtQuery agg = CdtQuery.builder().groupBy("g").aggregate(AggregationColumn.count("n", "cnt"))
        .criteria(or(A, not(B), CdtSearch.builder("s", "q").build())).page(1, 20).sortBy(SortInfo.desc("cnt"))
        .options(QueryOptions.builder().timeoutMs(500).build()).build();
    assertEquals(agg, CdtQuery.fromJsonMap(agg.toJsonMap(DTP), DTP));
    CdtQuery sel = CdtQuery.builder().select("a").build();
    assertEquals(sel, CdtQuery.fromJsonMap(sel.toJsonMap(DTP), DTP));
  }

  @Test
  public void builtQueriesDoNotShareBuilderLists() {
    // The builder is changed after build; the first query's column count, sort size and hash code
    // must stay as they were, so build must copy the lists.
    CdtQuery.Builder b = CdtQuery.builder().select("a").sortBy(SortInfo.asc("a"));
    CdtQuery q1 = b.build();
    int hash = q1.hashCode();
    b.select("b").sortBy(SortInfo.asc("b"));
    assertEquals(1, q1.getProjection().getColumns().size());
    assertEquals(1, q1.getPagingInfo().getSort().size());
    assertEquals(hash, q1.hashCode());
    assertEquals(2, b.build().getProjection().getColumns().size());

    CdtQuery.Builder g = CdtQuery.builder().groupBy("g");
    CdtQuery q2 = g.build();
    g.groupBy("h");
    assertEquals(1, q2.getProjection().getColumns().size());

    // Passing a PagingInfo and then adding a sort must not append to that PagingInfo's own sort
    // list.
    PagingInfo given = PagingInfo.all(SortInfo.asc("a"));
    CdtQuery.builder().page(given).sortBy(SortInfo.desc("b")).build();
    assertEquals(Collections.singletonList(SortInfo.asc("a")), given.getSort());
  }
}
