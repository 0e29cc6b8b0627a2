package com.talsatra.dl.query.cdt;

import com.talsatra.dl.query.Aggregation;
import com.talsatra.dl.query.AggregationColumn;
import com.talsatra.dl.query.Column;
import com.talsatra.dl.query.LogicalOperator;
import com.talsatra.dl.query.PagingInfo;
import com.talsatra.dl.query.Projection;
import com.talsatra.dl.query.Query;
import com.talsatra.dl.query.QueryOptions;
import com.talsatra.dl.query.Selection;
import com.talsatra.dl.query.SortInfo;
import com.appiancorp.suiteapi.type.TypedValue;
import com.appiancorp.type.ExtendedDataTypeProvider;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A query whose criteria is always a CdtCriteria. It is created only through Builder or
 * fromJsonMap.
 */
public final class CdtQuery extends Query<TypedValue> {

    private CdtQuery(final Projection<? extends Column> projection,
                     final CdtCriteria criteria,
                     final PagingInfo pagingInfo,
                     final QueryOptions queryOptions) {
        super(projection, criteria, pagingInfo, queryOptions);
    }

    @Override
    public CdtCriteria getCriteria() {
        return (CdtCriteria)super.getCriteria();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static Builder builder(final CdtQuery query) {
        return new Builder(query);
    }

    /**
     * A mutable accumulator. Its lists are created lazily, so null means "never set"; build relies
     * on this to choose between aggregation, selection and no projection.
     */
    public static class Builder {
        private List<Column> selection;
        private List<AggregationColumn> aggregation;
        private int startIndex = 0;
        private int batchSize = 0;
        private List<SortInfo> sortInfo;
        private CdtCriteria criteria;
        /**
         * Replaced by the source query's options when copying through builder(query).
         */
        private QueryOptions queryOptions = QueryOptions.getDefault();

        private Builder() {}

        private Builder(final CdtQuery query) {
            // The column and sort lists are copied, so later builder calls do not alter the source
            // query's lists. Criteria and options are shared, not copied.
            if (null != query) {
                final Projection p = query.getProjection();
                if (null != p && null != p.getColumns()) {
                    // An Aggregation projection refills aggregation; any other projection type
                    // refills selection.
                    if (p instanceof Aggregation) {
                        aggregation = Lists.newArrayList(p.getColumns());
                    } else {
                        selection = Lists.newArrayList(p.getColumns());
                    }
                }
                criteria = query.getCriteria();
                final PagingInfo pi = query.getPagingInfo();
                if (null != pi) {
                    sortInfo = Lists.newArrayList(pi.getSort());
                    startIndex = pi.getStartIndex();
                    batchSize = pi.getBatchSize();
                }
                queryOptions = query.getOptions();
            }
        }

        /**
         * Prepares query to select/fetch records.
         * @param columnOrAlias
         * @return
         */
        public Builder select(String... columnOrAlias) {
            // Repeated select calls append to the existing selection rather than replacing it.
            if (null == selection) {
                selection = Lists.newArrayListWithCapacity(columnOrAlias.length);
            }
            for (String c : columnOrAlias) {
                selection.add(Column.column(c));
            }
            return this;
        }

        /**
         * Prepares query to select/fetch records.
         * @param columnOrAlias
         * @return
         */
        public Builder select(Column... columnOrAlias) {
            if (null == selection) {
                selection = Lists.newArrayListWithCapacity(columnOrAlias.length);
            }
            Collections.addAll(selection, columnOrAlias);
            return this;
        }

        /**
         * Prepares query to select/fetch records.
         * @param columnOrAlias
         * @return
         */
        public Builder select(List<Column> columnOrAlias) {
            if (null == selection) {
                selection = Lists.newArrayListWithCapacity(columnOrAlias.size());
            }
            selection.addAll(columnOrAlias);
            return this;
        }

        /**
         * Adds a filter criteria to existing criteria. Multiple criteria are ANDed.
         * @param criteria the criteria to AND with existing criteria.
         * @return the same builder object (to enable chaining).
         */
        public Builder criteria(CdtCriteria criteria) {
            // The first criteria is stored as given, and a null argument is ignored. Every later
            // one is ANDed with what is already there.
            if (this.criteria == null) {
                this.criteria = criteria;
            } else if (criteria != null) {
                List<CdtCriteria> newConditions = Lists.newArrayList(this.criteria);
                newConditions.add(criteria);
                // criteria(a).criteria(b).criteria(c) nests as and(and(a,b),c).
                // removeRedundantNesting in build flattens this to and(a,b,c).
                this.criteria = newLogicalOperation(LogicalOperator.AND, newConditions);
            }
            return this;
        }

        /**
         * Prepares query for aggregation. Aggregated columns are those specified in the {@code group by} clause.
         * Non-aggregated columns should be specified with {@code aggregate} methods,
         * e.g. {@link #aggregate(AggregationColumn...) aggregate}.
         * Any projection specified in the query is then ignored.
         * @param groupByColumn one or more column names to group by.
         * @see #aggregate(AggregationColumn...)
         * @return the same builder object (to enable chaining).
         */
        public Builder groupBy(String... groupByColumn) {
            if (null == aggregation) {
                aggregation = Lists.newArrayListWithCapacity(groupByColumn.length);
            }
            for (String a : groupByColumn) {
                aggregation.add(AggregationColumn.group(a));
            }
            return this;
        }

        /**
         * Prepares query for aggregation. Any projection specified in the query is then ignored.
         * @param aggregateColumn one or more parameters to be aggregated (other than columns specified in group by clause).
         * @see #groupBy(String...)
         * @return the same builder object (to enable chaining).
         */
        public Builder aggregate(AggregationColumn... aggregateColumn) {
            if (null == aggregation) {
                aggregation = Lists.newArrayListWithCapacity(aggregateColumn.length);
            }
            Collections.addAll(aggregation, aggregateColumn);
            return this;
        }

        /**
         * Prepares query for aggregation. Any projection specified in the query is then ignored.
         * @param aggregateColumns one or more parameters to be aggregated (other than columns specified in group by clause).
         * @see #groupBy(String...)
         * @return the same builder object (to enable chaining).
         */
        public Builder aggregate(List<AggregationColumn> aggregateColumns) {
            if (null == aggregation) {
                aggregation = Lists.newArrayListWithCapacity(aggregateColumns.size());
            }
            aggregation.addAll(aggregateColumns);
            return this;
        }

        /**
         * Add page (of records {@code batchSize} wide with starting at index {@code startIndex}) to be fetched.
         * This does not discard any sorting specification from existing query.
         * @param startIndex
         * @param batchSize
         * @return the same builder object (to enable chaining).
         */
        public Builder page(int startIndex, int batchSize) {
            // Leaves sortInfo untouched, unlike page(PagingInfo), which replaces it.
            this.startIndex = startIndex;
            this.batchSize = batchSize;
            return this;
        }

        public Builder page(PagingInfo pagingInfo) {
            // Null is ignored. Otherwise start index, batch size and sort are all overwritten,
            // discarding any earlier sortBy.
            if (null != pagingInfo) {
                this.startIndex = pagingInfo.getStartIndex();
                this.batchSize = pagingInfo.getBatchSize();
                this.sortInfo = Lists.newArrayList(pagingInfo.getSort());
            }
            return this;
        }

        /**
         * Fetch all rows with no guaranteed sort order.
         * @return the same builder object (to enable chaining).
         */
        public Builder allUnsorted() {
            return page(PagingInfo.all());
        }

        /**
         * Fetch all rows in the order specified.
         * This replaces any existing sort value (see {@link #sortBy(SortInfo...)}).
         * @param sortInfo one or more sorting specifications.
         * @return the same builder object (to enable chaining).
         */
        public Builder all(SortInfo... sortInfo) {
            return page(PagingInfo.all(sortInfo));
        }

        /**
         * Configures query to return at-most one row.
         * @return the same builder object (to enable chaining).
         */
        public Builder singleResult() {
            return page(PagingInfo.singleResult());
        }

        /**
         * Adds one or more sorting specifications to existing sort info.
         * @param sortInfo
         * @return the same builder object (to enable chaining).
         */
        public Builder sortBy(SortInfo... sortInfo) {
            if (null == this.sortInfo) {
                this.sortInfo = Lists.newArrayListWithCapacity(sortInfo.length);
            }
            Collections.addAll(this.sortInfo, sortInfo);
            return this;
        }

        /**
         * Sets the query options to be used, if different from default.
         */
        public Builder options(QueryOptions queryOptions) {
            this.queryOptions = queryOptions;
            return this;
        }

        /**
         * Generates the query from attributes configured in this builder.
         * @return a {@link CdtQuery} object.
         */
        public CdtQuery build() {
            // Aggregation takes precedence: once groupBy or aggregate has been called, any select
            // columns are dropped. With neither set, the projection is null.
            final Projection o = (aggregation != null)
                    ? new Aggregation(Lists.newArrayList(aggregation))
                    : (selection != null)
                    ? new Selection(Lists.newArrayList(selection))
                    : null;
            // Only the built query is simplified; the builder keeps its unsimplified tree, so
            // build may be called more than once. startIndex and batchSize stay 0 unless page was
            // called, and sortInfo may be null.
            final CdtCriteria c = removeRedundantNesting(criteria);
            return new CdtQuery(o, c, new PagingInfo(startIndex, batchSize, sortInfo == null ? null : Lists.newArrayList(sortInfo)), queryOptions);
        }

        /**
         * Reduce
         * a and b ==> a and b // No change
         * a or b ==> a or b // No change
         * a and b and c ==> and(a,b,c) // Reduce
         * a or b or c ==> or(a,b,c) // Reduce
         * not(and(a)) ==> not(a) // Reduce
         * not(or(a)) ==> not(a) // Reduce
         * not(not(a)) ==> removeRedundantNesting(a) // Reduce
         * and(a, or(b,c)) ==> and(a, or(b,c)) // No change
         * or(a, or(b,c)) ==> or(a, b, c)) // Reduce
         * @param c
         * @return cdtCriteria
         */
        private CdtCriteria removeRedundantNesting(final CdtCriteria c) {
            // Filters, searches and null are returned unchanged, because instanceof is false for
            // null.
            if (!(c instanceof CdtLogicalExpression)) {
                return c;
            }
            final CdtLogicalExpression le = (CdtLogicalExpression)c;
            // not (not (a)) ==> strip off not twice
            if (le.getOperator() == LogicalOperator.NOT && (le.getConditions().size()) == 1 && le.getConditions().get(0) instanceof CdtLogicalExpression) {
                final CdtLogicalExpression nestedLe = (CdtLogicalExpression)le.getConditions().get(0);
                if (nestedLe.getOperator() == LogicalOperator.NOT && (nestedLe.getConditions().size()) == 1) {
                    return removeRedundantNesting(nestedLe.getConditions().get(0));
                }
            }
            // Leave not(a), but remove all other singleton operations
            if (le.getOperator() != LogicalOperator.NOT && (le.getConditions().size()) == 1) {
                return removeRedundantNesting(le.getConditions().get(0));
            }

            // any logical expression which has nested logical expressions. Strip off, and take the nested conditions
            final List<CdtCriteria> newConditions = Lists.newArrayList();
            for (final CdtCriteria cond : le.getConditions()) {
                // Children are copied in order. A NOT child is never merged into its parent.
                if (!(cond instanceof CdtLogicalExpression)) {
                    // The nested condition is not logical, no nesting to remove
                    newConditions.add(cond);
                    continue;
                }
                final CdtLogicalExpression nestedLe = (CdtLogicalExpression)cond;
                // If it is not a not-expression and uses the same operator, add its conditions
                if (nestedLe.getOperator() != LogicalOperator.NOT && nestedLe.getOperator() == le.getOperator()) {
                    // and (a, and(b)) ==> and(a, b)
                    for (final CdtCriteria nestedCond : nestedLe.getConditions()) {
                        newConditions.add(removeRedundantNesting(nestedCond));
                    }
                    continue;
                }
                newConditions.add(removeRedundantNesting(nestedLe));
            }
            // The expression is rebuilt even when nothing changed, so the equality check below can
            // tell whether another pass is needed. A pass can expose new singletons or
            // same-operator children.
            final CdtLogicalExpression newLe = newLogicalOperation(le.getOperator(), newConditions);
            // Repeat until the expression no longer changes
            return le.equals(newLe) ? le : removeRedundantNesting(newLe);
        }

        /**
         * Translates not-logical statements so that all nots are pushed down to filters.
         * Applies DeMorgan's law throughout the tree until all not statements are in the bottom of the tree next to the filters.
         * @return
         */
        public Builder pushDownNotExpressions() {
            // Rewrites the builder's own criteria in place. A null criteria stays null, and build
            // still runs removeRedundantNesting afterwards.
            criteria = getCriteriaWithCompletelyPushedDownNotExpressions(criteria);
            return this;
        }

        /**
         * Transformations. Assume that cdtCriteria is simplified by removeRedundantNesting method. Transformation used by pushDownNotExpressions
         * not(and(a,b)) ==> or(not(a), not(b)) // Push down
         * not(or(a,b)) ==> and(not(a), not(b)) // Push down
         * not(and(a)) ==> not(a) // Should already have been simplified
         * not(or(a)) ==> not(a) // Should already have been simplified
         */
        private CdtCriteria getCriteriaWithCompletelyPushedDownNotExpressions(final CdtCriteria c) {
            if (!(c instanceof CdtLogicalExpression)) {
                return c;
            }
            final CdtLogicalExpression le = (CdtLogicalExpression)c;
            // Pushes NOTs down one level, recursing fully into AND and OR children.
            final CdtCriteria newCriteria = getCriteriaWithPushedDownNotExpressions(le);
            if (!newCriteria.equals(le)) {
                // Do not try to combine this with the other branch (get rid of nesting).
                // The other branch is not safe to run on a non-simiplified query
                return getCriteriaWithCompletelyPushedDownNotExpressions(newCriteria);
            }
            // Nesting is removed only after a push pass makes no change. If removal changes the
            // tree, pushing restarts, because flattening can bring new NOT-over-AND or NOT-over-OR
            // nodes into view.
            final CdtCriteria newCriteria2 = removeRedundantNesting(newCriteria);
            if (!newCriteria.equals(newCriteria2)) {
                return getCriteriaWithCompletelyPushedDownNotExpressions(newCriteria2);
            }
            // Reached when neither step changes anything; from here on, NOT wraps only non-logical
            // criteria.
            return newCriteria;
        }

        /**
         * Push down any nots one level using DeMorgan's law, then recusively does it on child nodes.
         * @param le
         * @return
         */
        private CdtCriteria getCriteriaWithPushedDownNotExpressions(final CdtLogicalExpression le) {
            switch (le.getOperator()) {
                case AND:
                // AND and OR keep their operator; only their children are rewritten, each to a
                // fixed point.
                case OR: {
                    final List<CdtCriteria> newConditions = Lists.newArrayListWithExpectedSize(le.getConditions().size());
                    for (CdtCriteria cond : le.getConditions()) {
                        newConditions.add(getCriteriaWithCompletelyPushedDownNotExpressions(cond));
                    }
                    return newLogicalOperation(le.getOperator(), newConditions);
                }
                case NOT: {
                    // A NOT with no conditions, or wrapping a filter or search, is already in
                    // final form.
                    if (le.getConditions().isEmpty() || !(le.getConditions().get(0) instanceof CdtLogicalExpression)) {
                        // Not statement with nested non-operational functions is already in pushed down form.
                        return le;
                    }
                    final CdtLogicalExpression nestedLe = (CdtLogicalExpression)le.getConditions().get(0);
                    final List<CdtCriteria> newConditions = Lists.newArrayListWithExpectedSize(nestedLe.getConditions().size());
                    switch (nestedLe.getOperator()) {
                        // De Morgan's law: not(and(a,b)) becomes or(not(a), not(b)). Each new NOT
                        // may still wrap a logical expression, which the caller's next pass
                        // handles.
                        case AND:
                            for (final CdtCriteria nestedCondition : nestedLe.getConditions()) {
                                newConditions.add(newLogicalOperation(LogicalOperator.NOT, Lists.newArrayList(nestedCondition)));
                            }
                            return newLogicalOperation(LogicalOperator.OR, newConditions);
                        case OR:
                            for (final CdtCriteria nestedCondition : nestedLe.getConditions()) {
                                newConditions.add(newLogicalOperation(LogicalOperator.NOT, Lists.newArrayList(nestedCondition)));
                            }
                            return newLogicalOperation(LogicalOperator.AND, newConditions);
                        case NOT:
                            // not(not(a)) collapses to a simplified a, and the caller continues
                            // pushing on that result.
                            return removeRedundantNesting(le);
                        default:
                            break;
                    }
                    break;
                }
                default:
                    break;
            }
            // Reached only when the operator, at this level or the nested one, is none of AND, OR
            // and NOT.
            throw new IllegalStateException("Unknown " + LogicalOperator.class.getSimpleName() + ": " + le.getOperator());
        }

        private CdtLogicalExpression newLogicalOperation(LogicalOperator lo, final List<CdtCriteria> conditions) {
            return CdtLogicalExpression.operation(lo, conditions);
        }
    }

    /**
     * Projection and criteria may be null and are then written as null. build always sets paging
     * info.
     */
    public Map<String, Object> toJsonMap(final ExtendedDataTypeProvider dtp) {
        final Map<String, Object> jsonMap = new LinkedHashMap<>();
        jsonMap.put("projection", getProjection() == null ? null : getProjection().toJsonMap());
        jsonMap.put("criteria", getCriteria() == null ? null : getCriteria().toJsonMap(dtp));
        jsonMap.put("pagingInfo", getPagingInfo().toJsonMap());
        jsonMap.put("queryOptions", getOptions().toJsonMap());

        return jsonMap;
    }

    /**
     * Rebuilds through Builder, so build runs removeRedundantNesting on the criteria again. A
     * deserialized tree can therefore come back flatter than it was when written.
     */
    public static CdtQuery fromJsonMap(final Map<String, Object> jsonMap, final ExtendedDataTypeProvider dtp) {
        final Builder builder = builder();

        final Map<String, Object> projectionJsonMap = (Map<String, Object>)jsonMap.get("projection");
        if (projectionJsonMap != null) {
            // Only Selection and Aggregation are recognised; any other projection type throws
            // IllegalArgumentException.
            final String projectionType = (String)projectionJsonMap.get("projectionType");
            if (Selection.class.getSimpleName().equals(projectionType)) {
                builder.select(Selection.fromJsonMap(projectionJsonMap).getColumns());
            } else if (Aggregation.class.getSimpleName().equals(projectionType)) {
                builder.aggregate(Aggregation.fromJsonMap(projectionJsonMap).getColumns());
            } else {
                throw new IllegalArgumentException("Unsupported projection type. Projection json map: " + projectionJsonMap);
            }
        }

        final Map<String, Object> criteriaJsonMap = (Map<String, Object>)jsonMap.get("criteria");
        if (criteriaJsonMap != null) {
            builder.criteria(CdtCriteria.fromJsonMap(criteriaJsonMap, dtp));
        }

        final Map<String, Object> pagingInfoJsonMap = (Map<String, Object>)jsonMap.get("pagingInfo");
        // Replaces start index, batch size and sort in one step, as page(PagingInfo) does.
        builder.page(PagingInfo.fromJsonMap(pagingInfoJsonMap));


        final Map<String, Object> queryOptionsJsonMap = (Map<String, Object>)jsonMap.get("queryOptions");
        builder.options(QueryOptions.fromJsonMap(queryOptionsJsonMap));

        return builder.build();
    }
}
