/*
 * Builds untyped queries whose filter values are plain Objects, so any FilterOperator can be
 * paired with a value of any type. The static builder() factories hand out a GenericBuilder, which
 * overrides the inherited Builder hooks newQuery and newLogicalOperation so that built queries
 * come out as GenericQuery and logical nodes as GenericLogicalExpression. The nested LogicalOp and
 * FilterOpLiteral classes are static factories for criteria trees: FilterOpLiteral makes leaf
 * GenericFilter objects from a column name, an operator and a value, and LogicalOp joins criteria
 * into AND, OR or NOT nodes for the builder's criteria step. The JAXB annotations bind the class
 * to the "query" root element, fix the element order as projection, criteria, pagingInfo, and
 * register both generic criteria classes with the binding context.
 */
package com.talsatra.dl.query;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.annotation.concurrent.Immutable;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * Query no strictly typed where there is no relation between FilterOperator and it's Filter value type 
 */
@XmlRootElement(namespace = "apn.dl", name = "query")
@XmlType(namespace = "apn.dl", name = "Query", propOrder = { "projection", "criteria", "pagingInfo" })
@XmlAccessorType(XmlAccessType.NONE)
@XmlSeeAlso({ GenericFilter.class, GenericLogicalExpression.class })
@Immutable
public final class GenericQuery extends Query<Object> {

    /* JAXB will create an instance by itself */
    @SuppressWarnings("unused")
    private GenericQuery() {
        // Only reflection reaches this constructor; the class is final and the constructor
        // private, so other code gets instances through GenericBuilder.newQuery.
        super();
    }

    // All four parts are handed unchanged to the Query constructor; nothing is validated or
    // defaulted here.
    private GenericQuery(final Projection<? extends Column> projection, final Criteria criteria, final PagingInfo pagingInfo, final QueryOptions queryOptions) {
        super(projection, criteria, pagingInfo, queryOptions);
    }

    // Returns a new, empty GenericBuilder typed as the general Builder<Object>, so callers chain
    // the inherited builder steps.
    public static Builder<Object> builder() {
        return new GenericBuilder();
    }

    // Seeds a new GenericBuilder from an existing query through Builder's copy constructor, as the
    // starting point for a derived query.
    public static Builder<Object> builder(Query<Object> query) {
        return new GenericBuilder(query);
    }

    // Implementing QueryBuilderTools puts its nested factory classes in scope; the empty
    // subclasses below make them reachable under GenericBuilder too.
    public static final class GenericBuilder extends Builder<Object> implements QueryBuilderTools {

        protected GenericBuilder() {
        }

        protected GenericBuilder(Query<Object> query) {
            super(query);
        }

        /**
         * Builder's hook for creating the query object; here it is always a GenericQuery holding
         * exactly the parts passed in.
         */
        @Override
        protected Query<Object> newQuery(final Projection<? extends Column> projection, final Criteria criteria, final PagingInfo pagingInfo,
                final QueryOptions queryOptions) {
            return new GenericQuery(projection, criteria, pagingInfo, queryOptions);
        }

        /**
         * Routes every logical node the builder makes through LogicalOp, so builder-made and
         * hand-made nodes are the same GenericLogicalExpression type.
         */
        @Override
        protected LogicalExpression<?> newLogicalOperation(final LogicalOperator lo, final List<Criteria> conditions) {
            return LogicalOp.operation(lo, conditions);
        }

        /**
         * These empty subclasses add no members; they let the inherited static factories be called
         * as GenericBuilder.Selector.column(...), GenericBuilder.Order.asc(...) and so on.
         */
        public static final class Selector extends QueryBuilderTools.Selector {
        }

        public static final class Aggregator extends QueryBuilderTools.Aggregator {
        }

        public static final class Order extends QueryBuilderTools.Order {
        }

        public static final class SearchOp extends QueryBuilderTools.SearchOp {
        }

        /* SUPPRESS CHECKSTYLE DataAbstractionCoupling */
        public static final class LogicalOp {

            /* SUPPRESS CHECKSTYLE Need simple method name to reduce code verbosity */
            public static LogicalExpression<Object> operation(final LogicalOperator operator, final Criteria... conditions) {
                // Takes any operator with any number of conditions; no count check is made here,
                // so the pairing is left to the caller.
                return new GenericLogicalExpression(operator, conditions);
            }

            public static LogicalExpression<Object> operation(final LogicalOperator operator, final List<? extends Criteria> conditions) {
                return new GenericLogicalExpression(operator, conditions);
            }

            public static LogicalExpression<Object> and(final Criteria c1) {
                // A single condition still becomes an AND node with one child, not c1 itself.
                // and(x) with one argument lands here rather than in the varargs overload, because
                // fixed arity is matched first.
                return and(Lists.<Criteria>newArrayList(c1));
            }

            /**
             * The first argument is separate so at least one condition must be written; a new
             * ArrayList is built because the fixed-size list from Arrays.asList cannot take
             * addAll. Example: and(a, b, c) gives the list [a, b, c] and one AND node with three
             * children.
             */
            public static LogicalExpression<Object> and(final Criteria c1, final Criteria... c) {
                final List<Criteria> criterias = Lists.newArrayList(c1);
                criterias.addAll(Arrays.asList(c));
                return and(criterias);
            }

            /**
             * An explicit array is taken as a fixed-size list view and sent to the list overload.
             */
            public static LogicalExpression<Object> and(final Criteria[] c) {
                return and(Arrays.asList(c));
            }

            /**
             * Every AND form ends here; the list is handed to GenericLogicalExpression as is.
             */
            public static LogicalExpression<Object> and(final List<? extends Criteria> c) {
                return new GenericLogicalExpression(LogicalOperator.AND, c);
            }

            /**
             * Mirrors the single-argument and: one condition still becomes an OR node with one
             * child.
             */
            public static LogicalExpression<Object> or(final Criteria c1) {
                return or(Lists.<Criteria>newArrayList(c1));
            }

            /**
             * Same list building as the varargs and; or(a, b) yields one OR node over [a, b].
             */
            public static LogicalExpression<Object> or(final Criteria c1, final Criteria... c) {
                final List<Criteria> criterias = Lists.newArrayList(c1);
                criterias.addAll(Arrays.asList(c));
                return or(criterias);
            }

            public static LogicalExpression<Object> or(final Criteria[] c) {
                return or(Arrays.asList(c));
            }

            /**
             * Every OR form ends here, with the same list handling as the AND path.
             */
            public static LogicalExpression<Object> or(final List<? extends Criteria> c) {
                return new GenericLogicalExpression(LogicalOperator.OR, c);
            }

            public static LogicalExpression<Object> not(final Criteria c) {
                // Wraps exactly one criteria in a NOT node; negating several needs an and or or
                // first.
                return new GenericLogicalExpression(LogicalOperator.NOT, c);
            }
        }

        public static final class FilterOpLiteral {

            /* SUPPRESS CHECKSTYLE Need a simple extra layer for creating objects */
            private static Filter<Object> newFilter(final String c, final FilterOperator fo, final Object v) {
                // Single place that turns a column name, operator and value into a GenericFilter;
                // the in and notIn collection overloads call the constructor directly instead.
                return new GenericFilter(c, fo, v);
            }

            /* SUPPRESS CHECKSTYLE Need simple method name to reduce code verbosity */
            public static Filter<Object> filter(final String c, final FilterOperator fo, final Object v) {
                // General form for any operator; the named methods below each fix one operator.
                return newFilter(c, fo, v);
            }

            public static Filter<Object> equal(final String c, final Object v) {
                // equal and eq build the same filter; the same long/short pairing holds for
                // notEquals/neq, greaterThan/gt, greaterThanOrEqual/gte, lessThan/lt and
                // lessThanOrEqual/lte.
                return eq(c, v);
            }

            public static Filter<Object> eq(final String c, final Object v) {
                return newFilter(c, FilterOperator.EQUALS, v);
            }

            public static Filter<Object> isNull(final String c) {
                // The value is null because the operator alone carries the test; notNull does the
                // same.
                return newFilter(c, FilterOperator.IS_NULL, null);
            }

            public static Filter<Object> startsWith(final String c, final Object v) {
                return newFilter(c, FilterOperator.STARTS_WITH, v);
            }

            public static Filter<Object> endsWith(final String c, final Object v) {
                return newFilter(c, FilterOperator.ENDS_WITH, v);
            }

            public static Filter<Object> includes(final String c, final Object v) {
                return newFilter(c, FilterOperator.INCLUDES, v);
            }

            public static Filter<Object> in(final String c, final Object v) {
                // The static type Object makes Arrays.asList wrap v as a one-element list.
                // Example: in("id", 5) boxes 5, picks this overload and gives IN with [5]; a
                // collection passed through a variable typed Object also stays a single element.
                return in(c, Arrays.asList(v));
            }

            @SafeVarargs
            public static <T> Filter<Object> in(final String c, final T... v) {
                // Several values become one list: in("state", "A", "B") gives IN with ["A", "B"].
                return in(c, Arrays.asList(v));
            }

            public static Filter<Object> in(final String c, final Collection<?> v) {
                // The collection itself is the filter value; it is not copied here.
                return new GenericFilter(c, FilterOperator.IN, v);
            }

            public static Filter<Object> notEquals(final String c, final Object v) {
                return neq(c, v);
            }

            public static Filter<Object> neq(final String c, final Object v) {
                return newFilter(c, FilterOperator.NOT_EQUALS, v);
            }

            public static Filter<Object> notNull(final String c) {
                return newFilter(c, FilterOperator.NOT_NULL, null);
            }

            public static Filter<Object> notStartsWith(final String c, final Object v) {
                return newFilter(c, FilterOperator.NOT_STARTS_WITH, v);
            }

            public static Filter<Object> notEndsWith(final String c, final Object v) {
                return newFilter(c, FilterOperator.NOT_ENDS_WITH, v);
            }

            public static Filter<Object> notIncludes(final String c, final Object v) {
                return newFilter(c, FilterOperator.NOT_INCLUDES, v);
            }

            public static Filter<Object> notIn(final String c, final Object v) {
                // Same one-element wrapping as in(String, Object), but with NOT_IN.
                return notIn(c, Arrays.asList(v));
            }

            @SafeVarargs
            public static <T> Filter<Object> notIn(final String c, final T... v) {
                return notIn(c, Arrays.asList(v));
            }

            public static Filter<Object> notIn(final String c, final Collection<?> v) {
                // Collection forms of notIn end here, passing the collection unchanged as the
                // value.
                return new GenericFilter(c, FilterOperator.NOT_IN, v);
            }

            public static Criteria between(final String c, final Object lowBound, final Object highBound) {
                // Both bounds are inclusive and the result is an AND node, not a single filter,
                // which is why the return type is Criteria. Example: between("age", 18, 65) gives
                // AND(age GREATER_EQUALS_THAN 18, age LESS_EQUALS_THAN 65).
                return LogicalOp.and(gte(c, lowBound), lte(c, highBound));
            }

            public static Filter<Object> greaterThan(final String c, final Object v) {
                return gt(c, v);
            }

            public static Filter<Object> gt(String c, Object v) {
                return newFilter(c, FilterOperator.GREATER_THAN, v);
            }

            public static Filter<Object> greaterThanOrEqual(final String c, final Object v) {
                return gte(c, v);
            }

            public static Filter<Object> gte(final String c, final Object v) {
                return newFilter(c, FilterOperator.GREATER_EQUALS_THAN, v);
            }

            public static Filter<Object> lessThan(final String c, final Object v) {
                return lt(c, v);
            }

            public static Filter<Object> lt(final String c, final Object v) {
                return newFilter(c, FilterOperator.LESS_THAN, v);
            }

            public static Filter<Object> lessThanOrEqual(final String c, final Object v) {
                return lte(c, v);
            }

            public static Filter<Object> lte(final String c, final Object v) {
                return newFilter(c, FilterOperator.LESS_EQUALS_THAN, v);
            }
        }
    }
}
