/*
 * Combines criteria under an AND, OR or NOT operator and converts such trees to and from nested
 * maps. The static factories gather their arguments into a list or array and hand it to the
 * superclass constructor with the chosen operator. toJsonMap writes the operator name and each
 * child's own map in order; fromJsonMap reverses this, passing every child map to
 * CdtCriteria.fromJsonMap, which calls back here for nested expressions.
 */
package com.talsatra.dl.query.cdt;

import com.talsatra.dl.query.LogicalExpression;
import com.talsatra.dl.query.LogicalOperator;
import com.appiancorp.suiteapi.type.TypedValue;
import com.appiancorp.type.ExtendedDataTypeProvider;
import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class CdtLogicalExpression extends LogicalExpression<TypedValue> implements CdtCriteria {

    private CdtLogicalExpression(final LogicalOperator operator, final CdtCriteria ... conditions) {
        super(operator, conditions);
    }

    private CdtLogicalExpression(final LogicalOperator operator, final List<? extends CdtCriteria> conditions) {
        super(operator, conditions);
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<CdtCriteria> getConditions() {
        // The raw cast is unchecked; it relies on both constructors accepting only CdtCriteria
        // conditions, so callers get the narrower element type without copying the list.
        return (List) super.getConditions();
    }

    public static CdtLogicalExpression operation(LogicalOperator operator, final CdtCriteria... conditions) {
        return new CdtLogicalExpression(operator, conditions);
    }

    public static CdtLogicalExpression operation(LogicalOperator operator, final List<? extends CdtCriteria> conditions) {
        return new CdtLogicalExpression(operator, conditions);
    }

    public static CdtLogicalExpression and(final CdtCriteria c1) {
        // Wraps the single criterion in a one-element list so it goes through the list overload;
        // and(a) yields an AND holding just [a].
        final List<CdtCriteria> criterias = Lists.newArrayList(c1);
        return and(criterias);
    }

    public static CdtLogicalExpression and(final CdtCriteria c1, final CdtCriteria... c) {
        // The first criterion is a separate parameter so at least one is always given; and(a, b,
        // c) builds the list [a, b, c] in argument order.
        final List<CdtCriteria> criterias = Lists.newArrayList(c1);
        criterias.addAll(Arrays.asList(c));
        return and(criterias);
    }

    public static CdtLogicalExpression and(final CdtCriteria[] c) {
        return and(Arrays.asList(c));
    }

    public static CdtLogicalExpression and(final List<? extends CdtCriteria> c) {
        return new CdtLogicalExpression(LogicalOperator.AND, c);
    }

    public static CdtLogicalExpression or(final CdtCriteria c1) {
        final List<CdtCriteria> criterias = Lists.newArrayList(c1);
        return or(criterias);
    }

    public static CdtLogicalExpression or(final CdtCriteria c1, final CdtCriteria... c) {
        final List<CdtCriteria> criterias = Lists.newArrayList(c1);
        criterias.addAll(Arrays.asList(c));
        return or(criterias);
    }

    public static CdtLogicalExpression or(final CdtCriteria[] c) {
        return or(Arrays.asList(c));
    }

    public static CdtLogicalExpression or(final List<? extends CdtCriteria> c) {
        return new CdtLogicalExpression(LogicalOperator.OR, c);
    }

    public static CdtLogicalExpression not(List<? extends CdtCriteria> c) {
        return new CdtLogicalExpression(LogicalOperator.NOT, c);
    }

    public static CdtLogicalExpression not(CdtCriteria c) {
        return new CdtLogicalExpression(LogicalOperator.NOT, c);
    }

    @Override
    public Map<String, Object> toJsonMap(final ExtendedDataTypeProvider dtp) {
        final Map<String, Object> jsonMap = new LinkedHashMap<>();
        jsonMap.put("criteriaType", CdtLogicalExpression.class.getSimpleName());
        // The operator is stored by enum name, which fromJsonMap reads back with valueOf; a name
        // not in LogicalOperator makes valueOf throw IllegalArgumentException.
        jsonMap.put("operator", getOperator().name());

        final List<Map<String, Object>> criteriaList = Lists.newArrayListWithExpectedSize(getConditions().size());
        for (final CdtCriteria cdtCriteria : getConditions()) {
            criteriaList.add(cdtCriteria.toJsonMap(dtp));
        }
        jsonMap.put("conditions", criteriaList);
        return jsonMap;
    }

    public static CdtLogicalExpression fromJsonMap(final Map<String, Object> jsonMap, final ExtendedDataTypeProvider dtp) {
        // A missing or null "operator" entry makes valueOf throw, and a missing "conditions" entry
        // throws NullPointerException at size() below.
        final LogicalOperator operator = LogicalOperator.valueOf((String)jsonMap.get("operator"));
        final List<Map<String, Object>> criteriaList = (List<Map<String, Object>>)jsonMap.get("conditions");

        final List<CdtCriteria> conditions = Lists.newArrayListWithExpectedSize(criteriaList.size());
        for (final Map<String, Object> criteriaJsonMap : criteriaList) {
            // Each child map is dispatched on its own criteriaType, so nested expressions of any
            // depth are rebuilt with their conditions in the original order.
            conditions.add(CdtCriteria.fromJsonMap(criteriaJsonMap, dtp));
        }
        return new CdtLogicalExpression(operator, conditions);
    }
}
