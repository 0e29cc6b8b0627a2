/*
 * Reads the single numeric value out of an Elasticsearch metric aggregation result. It covers the
 * six metric kinds that the aggregation builder requests: avg, sum, min, max, value count and
 * cardinality.
 */
package com.talsatra.dl.repo.es;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;

import org.elasticsearch.search.aggregations.Aggregation;
import org.elasticsearch.search.aggregations.metrics.Avg;
import org.elasticsearch.search.aggregations.metrics.Cardinality;
import org.elasticsearch.search.aggregations.metrics.Max;
import org.elasticsearch.search.aggregations.metrics.Min;
import org.elasticsearch.search.aggregations.metrics.Sum;
import org.elasticsearch.search.aggregations.metrics.ValueCount;

/**
 * Pure.
 *
 */
class AggregationValueExtractor implements Function<Aggregation, Object> {

    /**
     * The types are checked in order and the first match's value is returned; avg, sum, min and
     * max yield doubles, and value count and cardinality yield longs. A null input fails the check
     * below, and any other kind, such as a bucket aggregation, throws
     * UnsupportedOperationException.
     */
    @Override
    public Number apply(Aggregation input) {
        Preconditions.checkNotNull(input);

        if (input instanceof Avg) {
            return ((Avg) input).getValue();
        } else if (input instanceof Sum) {
            return ((Sum) input).getValue();
        } else if (input instanceof Min) {
            return ((Min) input).getValue();
        } else if (input instanceof Max) {
            return ((Max) input).getValue();
        } else if (input instanceof ValueCount) {
            return ((ValueCount) input).getValue();
        } else if (input instanceof Cardinality) {
            return ((Cardinality) input).getValue();
        }
        throw new UnsupportedOperationException("Unsupported Aggregation: " + input);
    }

}
