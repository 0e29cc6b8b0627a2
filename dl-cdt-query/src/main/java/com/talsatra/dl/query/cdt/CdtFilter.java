/*
 * Builds single field, operator and value conditions for CDT queries and converts them to and from
 * JSON-style maps. Most static factories route through newFilter and fix the operator; between
 * instead returns an AND of two filters. toJsonMap writes criteriaType, field, operator name and a
 * JSON-converted value, and fromJsonMap reads those keys back using a JsonContext built from the
 * same kind of data type provider.
 */
package com.talsatra.dl.query.cdt;

import com.talsatra.dl.query.Filter;
import com.talsatra.dl.query.FilterOperator;
import com.appiancorp.suiteapi.type.TypedValue;
import com.appiancorp.type.ExtendedDataTypeProvider;
import com.appiancorp.type.json.JsonContext;
import com.appiancorp.type.json.JsonConverter;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A single field, operator and value condition. The constructor is private, so instances come only
 * from the static factories or from fromJsonMap.
 */
public final class CdtFilter extends Filter<TypedValue> implements CdtCriteria {

    /**
     * The field, operator and value go straight to Filter; nothing here checks that the value
     * suits the operator.
     */
    private CdtFilter(final String field, final FilterOperator operator, final TypedValue value) {
        super(field, operator, value);
    }

    /**
     * This is the shared construction path for the factories; in and notIn call the constructor
     * directly, which gives the same result.
     */
    private static CdtFilter newFilter(final String c, final FilterOperator fo, final TypedValue v) {
        return new CdtFilter(c, fo, v);
    }

    /**
     * This is the generic form for any FilterOperator, and the value is kept as given even for
     * IS_NULL or NOT_NULL.
     */
    public static CdtFilter filter(final String c, final FilterOperator fo, final TypedValue v) {
        return newFilter(c, fo, v);
    }
    public static CdtFilter eq(final String c, final TypedValue v) {
        return newFilter(c, FilterOperator.EQUALS, v);
    }
    /**
     * IS_NULL and NOT_NULL carry no value. toJsonMap writes null for it, and fromJsonMap reads
     * that null back.
     */
    public static CdtFilter isNull(final String c) {
        return newFilter(c, FilterOperator.IS_NULL, null);
    }
    public static CdtFilter startsWith(final String c, final TypedValue prefix) {
        return newFilter(c, FilterOperator.STARTS_WITH, prefix);
    }
    public static CdtFilter endsWith(final String c, final TypedValue sufix) {
        return newFilter(c, FilterOperator.ENDS_WITH, sufix);
    }
    public static CdtFilter includes(final String c, final TypedValue infix) {
        return newFilter(c, FilterOperator.INCLUDES, infix);
    }
    public static CdtFilter in(final String c, final TypedValue v) {
        return new CdtFilter(c, FilterOperator.IN, v);
    }
    /**
     * Both notEquals and neq produce NOT_EQUALS, so the long and short names build identical
     * filters.
     */
    public static CdtFilter notEquals(final String c, final TypedValue v) {
        return neq(c, v);
    }
    public static CdtFilter neq(final String c, final TypedValue v) {
        return newFilter(c, FilterOperator.NOT_EQUALS, v);
    }
    public static CdtFilter notNull(final String c) {
        return newFilter(c, FilterOperator.NOT_NULL, null);
    }
    public static CdtFilter notStartsWith(final String c, final TypedValue prefix) {
        return newFilter(c, FilterOperator.NOT_STARTS_WITH, prefix);
    }
    public static CdtFilter notEndsWith(final String c, final TypedValue suffix) {
        return newFilter(c, FilterOperator.NOT_ENDS_WITH, suffix);
    }
    public static CdtFilter notIncludes(final String c, final TypedValue infix) {
        return newFilter(c, FilterOperator.NOT_INCLUDES, infix);
    }
    public static CdtFilter notIn(final String c, final TypedValue v) {
        return new CdtFilter(c, FilterOperator.NOT_IN, v);
    }
    /**
     * This is not a single filter but and(gte, lte), so both bounds are inclusive and the return
     * type is CdtCriteria.
     */
    public static CdtCriteria between(final String c, final TypedValue lowBound, final TypedValue highBound) {
        return CdtLogicalExpression.and(gte(c, lowBound), lte(c, highBound));
    }
    /**
     * The long-name comparison factories delegate to their short forms, so greaterThan(c, v) and
     * gt(c, v) both use GREATER_THAN.
     */
    public static CdtFilter greaterThan(final String c, final TypedValue v) {
        return gt(c, v);
    }
    public static CdtFilter gt(final String c, final TypedValue v) {
        return newFilter(c, FilterOperator.GREATER_THAN, v);
    }
    public static CdtFilter greaterThanOrEqual(final String c, final TypedValue v) {
        return gte(c, v);
    }
    public static CdtFilter gte(final String c, final TypedValue v) {
        return newFilter(c, FilterOperator.GREATER_EQUALS_THAN, v);
    }
    public static CdtFilter lessThan(final String c, final TypedValue v) {
        return lt(c, v);
    }
    public static CdtFilter lt(final String c, final TypedValue v) {
        return newFilter(c, FilterOperator.LESS_THAN, v);
    }
    public static CdtFilter lessThanOrEqual(final String c, final TypedValue v) {
        return lte(c, v);
    }
    public static CdtFilter lte(final String c, final TypedValue v) {
        return newFilter(c, FilterOperator.LESS_EQUALS_THAN, v);
    }
    public static CdtFilter contains(final String c, final TypedValue v) {
        return newFilter(c, FilterOperator.CONTAINS, v);
    }
    public static CdtFilter containsAny(final String c, final TypedValue v) {
        return newFilter(c, FilterOperator.CONTAINS_ANY, v);
    }

    @Override
    public Map<String, Object> toJsonMap(final ExtendedDataTypeProvider dtp) {
        // A new context is made on every call from the given provider, so no converter state is
        // kept between serializations.
        final JsonContext ctx = new JsonContext(dtp);
        final Map<String, Object> jsonMap = new LinkedHashMap<>();
        // The simple class name tags the map, which lets CdtCriteria.fromJsonMap choose this class
        // when it rebuilds a tree.
        jsonMap.put("criteriaType", CdtFilter.class.getSimpleName());
        jsonMap.put("field", getField());
        // Writing the enum constant's name pairs with valueOf in fromJsonMap, so renaming a
        // FilterOperator constant stops earlier maps from loading.
        jsonMap.put("operator", getOperator().name());
        // A present value is turned into a JSON string through JsonConverter. For example,
        // isNull("x") gives a null value, so "value" is stored as null.
        jsonMap.put("value", getValue() == null ? null : JsonConverter.toJson(getValue(), ctx));
        return jsonMap;
    }

    public static CdtFilter fromJsonMap(final Map<String, Object> jsonMap, final ExtendedDataTypeProvider dtp) {
        final JsonContext ctx = new JsonContext(dtp);
        // A missing "field" key yields a filter with a null field rather than an exception.
        final String field = (String)jsonMap.get("field");
        // An operator name unknown to FilterOperator makes valueOf throw IllegalArgumentException.
        // A missing operator makes it throw NullPointerException.
        final FilterOperator operator = FilterOperator.valueOf((String)jsonMap.get("operator"));
        // The value must be a string, as toJsonMap writes it; any other JSON type fails this cast.
        final String valueStr = (String)jsonMap.get("value");
        // The string is parsed back with a context from the caller's provider, which must resolve
        // the same data type the value was written with.
        final TypedValue value = valueStr == null ? null : JsonConverter.fromJson(valueStr, ctx);
        // The constructor is used directly, so any stored operator and value pair is accepted as
        // read.
        return new CdtFilter(field, operator, value);
    }
}
