package com.talsatra.dl.query;

import java.util.List;

/**
 * Builder for queries.
 * More builders can be found in package specific Query classes, the ones found there are untyped (no strict relation between {@link FilterOperator} and 
 * it's value).
 * 
 * <p> The interface is a combination of multiple, immutable interfaces in order to enforce correct building of the queries
 * </p>
 *
 * <p> The following are the steps to build a Query:
 *      <ol>
 *          <li>First you must select</li>
 *          <li>Filter what you select with criteria</li>
 *          <li>Apply aggregator, if you want to use them</li>
 *          <li>If you applied aggregators, specify how to group them</li>
 *          <li>Determine if the query is for a single result or multiple results</li>
 *          <li>If it's for mutliple results, determine where to start the query (start with "X" element, with a page of size "Y")</li>
 *          <li>In case of paging, see if they need to be sorted</li>
 *          <li>Build the query</li>
 *      </ol>
 * <br/>
 * Whenever you call a method that returns a QueryBuilder you obtain a subset of methods that can reference the first methods
 * that need to be called.
 * </p>
 * @param <T> query type
 */
public interface QueryBuilder<T> {

    /**
     * Terminal step. Every state below extends QueryBuilder, so build is reachable from any of
     * them.
     */
    public Query<T> build();

    public QueryBuilder<T> pushDownNotExpressions();

    /**
     * Returns the base interface, so after options only build, pushDownNotExpressions and options
     * remain.
     */
    public QueryBuilder<T> options(final QueryOptions qopt);

    /*SUPPRESS CHECKSTYLE ChildMustOverrideParentMethods*/
    interface Paging<T> extends QueryBuilder.Sorting<T> {

        /* SUPPRESS CHECKSTYLE ChildMustCallParentMethod JavadocMethod*/
        /* SUPPRESS CHECKSTYLE ChildMustOverrideParentMethods*/
        QueryBuilder.Sorting<T> page(final int startRow, final int endRow);

        /* SUPPRESS CHECKSTYLE ChildMustCallParentMethod JavadocMethod*/
        /* SUPPRESS CHECKSTYLE ChildMustOverrideParentMethods*/
        QueryBuilder<T> page(final PagingInfo pi);

        /* SUPPRESS CHECKSTYLE ChildMustCallParentMethod JavadocMethod*/
        /* SUPPRESS CHECKSTYLE ChildMustOverrideParentMethods*/
        QueryBuilder<T> allUnsorted();

        /* SUPPRESS CHECKSTYLE ChildMustCallParentMethod JavadocMethod*/
        /* SUPPRESS CHECKSTYLE ChildMustOverrideParentMethods*/
        QueryBuilder<T> all(SortInfo... si);

        /* SUPPRESS CHECKSTYLE ChildMustCallParentMethod JavadocMethod*/
        /* SUPPRESS CHECKSTYLE ChildMustOverrideParentMethods*/
        QueryBuilder<T> singleResult();

    }

    /**
     * sortBy returns plain QueryBuilder, so it can be called only once. Paging extends this
     * interface, so sorting is open before paging and after page(startRow, endRow). It is not open
     * after page(PagingInfo), all(), allUnsorted() or singleResult().
     */
    interface Sorting<T> extends QueryBuilder<T> {

        /* SUPPRESS CHECKSTYLE ChildMustCallParentMethod JavadocMethod*/
        /* SUPPRESS CHECKSTYLE ChildMustOverrideParentMethods*/
        QueryBuilder<T> sortBy(SortInfo... sortBy);

        /* SUPPRESS CHECKSTYLE ChildMustCallParentMethod JavadocMethod*/
        /* SUPPRESS CHECKSTYLE ChildMustOverrideParentMethods*/
        QueryBuilder<T> sortBy(List<SortInfo> sortBy);
    }

    /**
     * Extends Paging, so aggregation can be skipped. aggregate moves the builder to Grouping.
     */
    interface Aggregating<T> extends QueryBuilder.Paging<T> {

        /* SUPPRESS CHECKSTYLE ChildMustCallParentMethod JavadocMethod*/
        /* SUPPRESS CHECKSTYLE ChildMustOverrideParentMethods*/
        QueryBuilder.Grouping<T> aggregate(AggregationColumn... aggregatedColumns);

        /* SUPPRESS CHECKSTYLE ChildMustCallParentMethod JavadocMethod*/
        /* SUPPRESS CHECKSTYLE ChildMustOverrideParentMethods*/
        QueryBuilder.Grouping<T> aggregate(List<AggregationColumn> aggregatedColumns);

    }

    /**
     * groupBy returns Aggregating, and Grouping extends Aggregating, so aggregate and groupBy may
     * alternate or repeat before paging.
     */
    interface Grouping<T> extends QueryBuilder.Aggregating<T> {

        /* SUPPRESS CHECKSTYLE ChildMustCallParentMethod JavadocMethod*/
        /* SUPPRESS CHECKSTYLE ChildMustOverrideParentMethods*/
        QueryBuilder.Aggregating<T> groupBy(Column... groupBy);

        /* SUPPRESS CHECKSTYLE ChildMustCallParentMethod JavadocMethod*/
        /* SUPPRESS CHECKSTYLE ChildMustOverrideParentMethods*/
        QueryBuilder.Aggregating<T> groupBy(ColumnAlias... groupBy);

        /* SUPPRESS CHECKSTYLE ChildMustCallParentMethod JavadocMethod*/
        /* SUPPRESS CHECKSTYLE ChildMustOverrideParentMethods*/
        QueryBuilder.Aggregating<T> groupBy(String... groupBy);
    }

    /**
     * Filtering without a select: criteria leads to Grouping, which keeps aggregation open.
     */
    interface FilteringCriteria<T> extends QueryBuilder.Paging<T> {

        /* SUPPRESS CHECKSTYLE ChildMustCallParentMethod JavadocMethod*/
        /* SUPPRESS CHECKSTYLE ChildMustOverrideParentMethods*/
        QueryBuilder.Grouping<T> criteria(final Criteria c);
    }

    /**
     * Filtering after a select: criteria leads straight to Paging, so a plain selection cannot be
     * aggregated.
     */
    interface Filtering<T> extends QueryBuilder.Paging<T> {

        /* SUPPRESS CHECKSTYLE ChildMustCallParentMethod JavadocMethod*/
        /* SUPPRESS CHECKSTYLE ChildMustOverrideParentMethods*/
        QueryBuilder.Paging<T> criteria(final Criteria c);
    }

    /**
     * Entry state, from which one may select, filter, aggregate, group or page. select moves to
     * Filtering, which has no aggregate.
     */
    interface Selecting<T> extends QueryBuilder.FilteringCriteria<T>, QueryBuilder.Grouping<T> {

        /* SUPPRESS CHECKSTYLE ChildMustCallParentMethod JavadocMethod*/
        /* SUPPRESS CHECKSTYLE ChildMustOverrideParentMethods*/
        QueryBuilder.Filtering<T> select(String... columns);

        /* SUPPRESS CHECKSTYLE ChildMustCallParentMethod JavadocMethod*/
        /* SUPPRESS CHECKSTYLE ChildMustOverrideParentMethods*/
        QueryBuilder.Filtering<T> select(ColumnAlias... columnAliases);

        /* SUPPRESS CHECKSTYLE ChildMustCallParentMethod JavadocMethod*/
        /* SUPPRESS CHECKSTYLE ChildMustOverrideParentMethods*/
        QueryBuilder.Filtering<T> select(Column... columns);

        /* SUPPRESS CHECKSTYLE ChildMustCallParentMethod JavadocMethod*/
        /* SUPPRESS CHECKSTYLE ChildMustOverrideParentMethods*/
        QueryBuilder.Filtering<T> select(List<Column> columns);
    }
}
