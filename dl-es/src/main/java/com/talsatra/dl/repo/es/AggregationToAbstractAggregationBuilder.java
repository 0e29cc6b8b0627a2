/*
 * Translates a query's aggregation into an Elasticsearch aggregation tree: one root bucket
 * aggregation built from the single visible group-by column, with one metric sub-aggregation for
 * each visible non-grouping column. convert drives the work: it validates each column, then picks
 * a builder function from a per-instance map keyed by AggregationFunction. The interval builders
 * share dateHistogramBuilder, which reads the request's source type and time zone. A static table
 * records, for each function, the field types it accepts and the result type it yields. convert
 * uses it to validate fields, and callers read result types through aggregationResultType.
 */
package com.talsatra.dl.repo.es;

import static com.talsatra.dl.query.AggregationFunction.AVG;
import static com.talsatra.dl.query.AggregationFunction.CARDINALITY;
import static com.talsatra.dl.query.AggregationFunction.COUNT;
import static com.talsatra.dl.query.AggregationFunction.INTERVAL_DAY;
import static com.talsatra.dl.query.AggregationFunction.INTERVAL_HOUR;
import static com.talsatra.dl.query.AggregationFunction.INTERVAL_MINUTE;
import static com.talsatra.dl.query.AggregationFunction.INTERVAL_WEEK;
import static com.talsatra.dl.query.AggregationFunction.MAX;
import static com.talsatra.dl.query.AggregationFunction.MIN;
import static com.talsatra.dl.query.AggregationFunction.SUM;
import static com.talsatra.dl.repo.es.QueryToEsJsonBridge.validateNameAndTypes;
import static com.talsatra.dl.repo.es.QueryToEsJsonBridge.validateNoAlias;
import static com.talsatra.dl.repo.es.QueryToEsJsonBridge.validateNotNestedField;

import com.talsatra.dl.cdt.TypedValuePrimitivesConverter;
import com.talsatra.dl.query.Aggregation;
import com.talsatra.dl.query.AggregationColumn;
import com.talsatra.dl.query.AggregationFunction;
import com.talsatra.dl.query.SortInfo;
import com.talsatra.dl.repo.cdt.CdtQueryRequest;
import com.appiancorp.suiteapi.type.Datatype;
import com.appiancorp.type.TalsatraTypeLong;
import com.appiancorp.type.ExtendedDataTypeProvider;
import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.elasticsearch.search.aggregations.AbstractAggregationBuilder;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.aggregations.BucketOrder;
import org.elasticsearch.search.aggregations.bucket.histogram.DateHistogramAggregationBuilder;
import org.elasticsearch.search.aggregations.bucket.histogram.DateHistogramInterval;
import org.elasticsearch.search.aggregations.bucket.terms.TermsAggregationBuilder;
import org.elasticsearch.search.aggregations.metrics.AvgAggregationBuilder;
import org.elasticsearch.search.aggregations.metrics.CardinalityAggregationBuilder;
import org.elasticsearch.search.aggregations.metrics.MaxAggregationBuilder;
import org.elasticsearch.search.aggregations.metrics.MinAggregationBuilder;
import org.elasticsearch.search.aggregations.metrics.SumAggregationBuilder;
import org.elasticsearch.search.aggregations.metrics.ValueCountAggregationBuilder;
import org.elasticsearch.search.aggregations.support.ValuesSourceAggregationBuilder;

public class AggregationToAbstractAggregationBuilder {

    /**
     * Per function, the first constructor argument is the result type and the rest are the
     * accepted field types, e.g. AVG yields DOUBLE and accepts INTEGER or DOUBLE fields. COUNT and
     * CARDINALITY list no field types. MIN, MAX, SUM and the intervals have a null result type, so
     * aggregationResultType returns an empty Optional for them.
     */
    private static final ImmutableMap<AggregationFunction, SupportedTypes> AGG_FUNCTION_SUPPORTED_TYPES_MAP =
        ImmutableMap.<AggregationFunction, SupportedTypes>builder()
            .put(COUNT, new SupportedTypes(TalsatraTypeLong.INTEGER))
            .put(CARDINALITY, new SupportedTypes(TalsatraTypeLong.INTEGER))
            .put(AVG, new SupportedTypes(TalsatraTypeLong.DOUBLE, TalsatraTypeLong.INTEGER, TalsatraTypeLong.DOUBLE))
            .put(MIN, new SupportedTypes(null, TalsatraTypeLong.INTEGER, TalsatraTypeLong.DOUBLE))
            .put(MAX, new SupportedTypes(null, TalsatraTypeLong.INTEGER, TalsatraTypeLong.DOUBLE))
            .put(SUM, new SupportedTypes(null, TalsatraTypeLong.INTEGER, TalsatraTypeLong.DOUBLE))
            .put(INTERVAL_MINUTE, new SupportedTypes(null, TalsatraTypeLong.TIME, TalsatraTypeLong.TIMESTAMP))
            .put(INTERVAL_HOUR, new SupportedTypes(null, TalsatraTypeLong.TIME, TalsatraTypeLong.TIMESTAMP))
            .put(INTERVAL_DAY, new SupportedTypes(null, TalsatraTypeLong.DATE, TalsatraTypeLong.TIMESTAMP))
            .put(INTERVAL_WEEK, new SupportedTypes(null, TalsatraTypeLong.DATE, TalsatraTypeLong.TIMESTAMP))
            .build();

    /**
     * Built per instance rather than statically because the CARDINALITY builder takes this
     * request's precision threshold, and the interval builders are inner classes that read this
     * request's source type and time zone.
     */
    private final ImmutableMap<AggregationFunction, Function<AggregationColumn, ? extends AbstractAggregationBuilder>> aggFunctionToEsFunctionMap;
    private final CdtQueryRequest request;

    /**
     * The null check must come first, since the request's query options are read right after it to
     * configure the cardinality builder.
     */
    public AggregationToAbstractAggregationBuilder(CdtQueryRequest request) {
        this.request = Preconditions.checkNotNull(request);
        this.aggFunctionToEsFunctionMap = ImmutableMap
                .<AggregationFunction, Function<AggregationColumn, ? extends AbstractAggregationBuilder>>builder()
                .put(COUNT, Count.INSTANCE)
                .put(CARDINALITY, new Cardinality(request.getQuery().getOptions().getCardinalityPrecisionThreshold()))
                .put(AVG, Avg.INSTANCE)
                .put(MIN, Min.INSTANCE)
                .put(MAX, Max.INSTANCE)
                .put(SUM, Sum.INSTANCE)
                .put(INTERVAL_MINUTE, new Minute())
                .put(INTERVAL_HOUR, new Hour())
                .put(INTERVAL_DAY, new Day())
                .put(INTERVAL_WEEK, new Week())
                .build();
    }

    /**
     * Returns a one-element list holding the root aggregation. Columns are validated in order and
     * the first failure throws, so no partial tree is ever returned.
     */
    public List<AbstractAggregationBuilder> convert(Aggregation aggregation, ExtendedDataTypeProvider dtProvider) {
        // Collects the aliases of metric columns so that duplicates can be rejected; only
        // non-grouping function columns are ever added to it.
        Set<String> aliases = Sets.newHashSetWithExpectedSize(aggregation.getColumns().size());
        Collection<AggregationColumn> groupBys = Collections2.filter(aggregation.getGroupByColumns(), col -> col.isVisible());
        // Hidden group-by columns are ignored; zero visible ones, or two or more, are rejected,
        // e.g. two visible group-bys give a message ending "2 were given.".
        if (groupBys.size() != 1) {
            throw QueryToEsJsonBridge.unsupportedQuery(request, "One and only one groupBy column is supported. " + groupBys.size() + " were given.");
        }
        AggregationColumn groupByColumn = Iterables.getOnlyElement(groupBys);
        validateNoAlias(groupByColumn, request);
        validateNotNestedField(groupByColumn, request);
        
        ValuesSourceAggregationBuilder<?> rootBuilder;
        // A group-by column with a function must use a grouping function and is built through the
        // map; the interval builders there return date histograms, which this cast accepts.
        if (groupByColumn.getFunction() != null) {
            validateGroupingAggregationFunction(groupByColumn, dtProvider);
            rootBuilder = (ValuesSourceAggregationBuilder<?>) aggFunctionToEsFunctionMap.get(groupByColumn.getFunction()).apply(groupByColumn);
        } else {
            // A plain group-by field must have one of the primitive types in
            // TypedValuePrimitivesConverter.TYPES.
            validateNameAndTypes(request, groupByColumn.getField(), "Invalid column", TypedValuePrimitivesConverter.TYPES, dtProvider);
            // The terms aggregation takes the field name as its own name, so the buckets come back
            // under that name.
            TermsAggregationBuilder termsBuilder = AggregationBuilders.terms(groupByColumn.getField()).field(groupByColumn.getField());
            // The maximum size and shard size ask for every distinct term instead of only the
            // default top buckets, so no group is dropped from the result.
            termsBuilder.size(Integer.MAX_VALUE).shardSize(Integer.MAX_VALUE);
            // Sort orders are applied only to a terms root; a date-histogram root keeps the
            // histogram's own bucket order.
            if (request.getQuery().getPagingInfo().hasSort()) {
                List<BucketOrder> orders = new ArrayList<>();
                for (SortInfo sort : request.getQuery().getPagingInfo().getSort()) {
                    // A sort on the group-by field orders the buckets by key; any other sort field
                    // is taken as a sub-aggregation name, i.e. a metric alias. E.g. sorting by the
                    // group field ascending, then by alias total descending, gives [key asc, total
                    // desc].
                    if (sort.getField().equals(groupByColumn.getField())) {
                        orders.add(BucketOrder.key(sort.isAscending()));
                    } else {
                        orders.add(BucketOrder.aggregation(sort.getField(), sort.isAscending()));
                    }
                }
                termsBuilder.order(orders);
            }
            rootBuilder = termsBuilder;
        }

        // Each visible function column becomes a sub-aggregation under the root bucket, named by
        // its alias so that results can be matched back to the column.
        for (AggregationColumn column : Collections2.filter(aggregation.getFunctionColumns(), col -> col.isVisible())) {
            // Grouping functions are skipped here, because only the group-by column may produce
            // buckets.
            if (column.getFunction().isGrouping()) {
                continue;
            }
            // An alias is required because it becomes the sub-aggregation name, which is also the
            // name that bucket ordering by a non-group sort field refers to.
            if (Strings.isNullOrEmpty(column.getAlias())) {
                throw QueryToEsJsonBridge.unsupportedQuery(request, "Alias is required on a " + "non-grouping aggregation column.");
            }
            if (!aliases.add(column.getAlias())) {
                throw QueryToEsJsonBridge.unsupportedQuery(request,
                    "Aliases for columns must be unique. Duplicate alias [" + column.getAlias() + "] found.");
            }
            validateNotNestedField(column, request);
            // The field type is checked against the function's accepted set from the static table;
            // e.g. a TIMESTAMP field is not in SUM's set, which holds only INTEGER and DOUBLE.
            validateNameAndTypes(request, column.getField(), "Invalid column type.", AGG_FUNCTION_SUPPORTED_TYPES_MAP.get(column.getFunction()).validFieldTypes, dtProvider);
            rootBuilder.subAggregation(aggFunctionToEsFunctionMap.get(column.getFunction()).apply(column));
        }

        return ImmutableList.<AbstractAggregationBuilder>of(rootBuilder);
    }

    /**
     * A non-grouping function is rejected with UnsupportedOperationException rather than an
     * unsupportedQuery error. The field type is then checked against that function's set, e.g.
     * INTERVAL_DAY accepts DATE or TIMESTAMP but not TIME.
     */
    private void validateGroupingAggregationFunction(AggregationColumn c, ExtendedDataTypeProvider dtProvider) {
        if (!c.getFunction().isGrouping()) {
            throw new UnsupportedOperationException("Can not group by a non-grouping aggregation function: " + c.getFunction());
        }
        validateNameAndTypes(request, c.getField(), "Invalid field type for grouping aggregation column: " + c.getFunction(), AGG_FUNCTION_SUPPORTED_TYPES_MAP.get(c.getFunction()).validFieldTypes, dtProvider);
    }

    /**
     * Shared base for the four interval builders; the aggregation uses the field name as its own
     * name, and a minimum doc count of 1 leaves intervals with no documents out of the results.
     */
    private DateHistogramAggregationBuilder dateHistogramBuilder(AggregationColumn c) {
        DateHistogramAggregationBuilder builder = new DateHistogramAggregationBuilder(c.getField());

        builder.field(c.getField())
               .minDocCount(1);

        // Only TIMESTAMP fields are bucketed in the request's time zone, when it has one. DATE and
        // TIME fields, and requests without a time zone, keep the aggregation's default zone.
        Datatype typeDt = this.request.getFrom();
        // The field's declared type is looked up on the request's source datatype, which is why
        // this method needs the enclosing request.
        Object instanceType = typeDt.getInstanceProperty(c.getField()).getInstanceType();
        if (TalsatraTypeLong.TIMESTAMP.equals(instanceType) && request.getTimeZone() != null) {
            builder.timeZone(request.getTimeZone().toZoneId());
        }

        return builder;
    }

    /**
     * Avg, Count, Min, Max and Sum each build a metric named by the column alias over the column
     * field; they hold no state, so one shared instance of each is enough.
     */
    private static class Avg implements Function<AggregationColumn, AvgAggregationBuilder> {
        public static final Avg INSTANCE = new Avg();

        @Override
        public AvgAggregationBuilder apply(AggregationColumn c) {
            return AggregationBuilders.avg(c.getAlias()).field(c.getField());
        }
    }

    private static class Count implements Function<AggregationColumn, ValueCountAggregationBuilder> {
        public static final Count INSTANCE = new Count();

        @Override
        public ValueCountAggregationBuilder apply(AggregationColumn c) {
            return AggregationBuilders.count(c.getAlias()).field(c.getField());
        }
    }

    private static class Min implements Function<AggregationColumn, MinAggregationBuilder> {
        public static final Min INSTANCE = new Min();

        @Override
        public MinAggregationBuilder apply(AggregationColumn c) {
            return AggregationBuilders.min(c.getAlias()).field(c.getField());
        }
    }

    private static class Max implements Function<AggregationColumn, MaxAggregationBuilder> {
        public static final Max INSTANCE = new Max();

        @Override
        public MaxAggregationBuilder apply(AggregationColumn c) {
            return AggregationBuilders.max(c.getAlias()).field(c.getField());
        }
    }

    private static class Sum implements Function<AggregationColumn, SumAggregationBuilder> {
        public static final Sum INSTANCE = new Sum();

        @Override
        public SumAggregationBuilder apply(AggregationColumn c) {
            return AggregationBuilders.sum(c.getAlias()).field(c.getField());
        }
    }

    /**
     * Holds the request's precision threshold; a threshold of 0 leaves precision unset, so
     * Elasticsearch's default applies, while any other value is passed through unchanged.
     */
    private static class Cardinality implements Function<AggregationColumn, CardinalityAggregationBuilder> {
        private final long precisionThreshold;

        public Cardinality(long precisionThreshold) {
            this.precisionThreshold = precisionThreshold;
        }

        @Override
        public CardinalityAggregationBuilder apply(AggregationColumn c) {
            if (this.precisionThreshold == 0) {
                return AggregationBuilders.cardinality(c.getAlias()).field(c.getField());
            }
            return AggregationBuilders.cardinality(c.getAlias()).field(c.getField())
                    .precisionThreshold(precisionThreshold);

        }
    }

    /**
     * Minute, Hour, Week and Day are non-static inner classes so that they can call
     * dateHistogramBuilder, which reads the enclosing request.
     */
    private class Minute implements Function<AggregationColumn, DateHistogramAggregationBuilder> {
        @Override
        public DateHistogramAggregationBuilder apply(AggregationColumn c) {
            return dateHistogramBuilder(c).dateHistogramInterval(DateHistogramInterval.MINUTE);
        }
    }

    private class Hour implements Function<AggregationColumn, DateHistogramAggregationBuilder> {
        @Override
        public DateHistogramAggregationBuilder apply(AggregationColumn c) {
            return dateHistogramBuilder(c).dateHistogramInterval(DateHistogramInterval.HOUR);
        }
    }

    private class Week implements Function<AggregationColumn, DateHistogramAggregationBuilder> {
        @Override
        public DateHistogramAggregationBuilder apply(AggregationColumn c) {
            // The -1d offset moves each weekly bucket back by one day, so buckets start on Sunday
            // instead of Elasticsearch's Monday week start.
            return dateHistogramBuilder(c).offset("-1d").dateHistogramInterval(DateHistogramInterval.WEEK);
        }
    }

    private class Day implements Function<AggregationColumn, DateHistogramAggregationBuilder> {
        @Override
        public DateHistogramAggregationBuilder apply(AggregationColumn c) {
            return dateHistogramBuilder(c).dateHistogramInterval(DateHistogramInterval.DAY);
        }
    }

    /**
     * Pairs a function's result type, which may be null, with the field types it accepts; the
     * varargs become an immutable set.
     */
    private static final class SupportedTypes {
        final Long resultType;
        final ImmutableSet<Long> validFieldTypes;

        private SupportedTypes(Long resultType, Long... validFieldTypes) {
            this.resultType = resultType;
            this.validFieldTypes = ImmutableSet.copyOf(validFieldTypes);
        }
    }

    /**
     * Returns the function's result type from the static table, e.g. INTEGER for COUNT or DOUBLE
     * for AVG, or empty where the table holds null. A function missing from the table throws
     * IllegalArgumentException.
     */
    public static Optional<Long> aggregationResultType(AggregationFunction function) {
        SupportedTypes supportedTypes = AGG_FUNCTION_SUPPORTED_TYPES_MAP.get(function);
        if (supportedTypes != null) {
            return Optional.ofNullable(supportedTypes.resultType);
        }
        throw new IllegalArgumentException(AggregationFunction.class.getSimpleName() + " " + function.name()
                + " has not been mapped to a return type.");
    }

}
