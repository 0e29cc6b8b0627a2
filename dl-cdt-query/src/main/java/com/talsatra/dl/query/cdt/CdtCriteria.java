/*
 * Declares criteria over TypedValue that can be written to a JSON-style map and rebuilt from one,
 * where the map's "criteriaType" entry holds a simple class name that picks which class parses the
 * rest.
 */
package com.talsatra.dl.query.cdt;

import com.talsatra.dl.query.Criteria;
import com.appiancorp.suiteapi.type.TypedValue;
import com.appiancorp.type.ExtendedDataTypeProvider;

import java.util.Map;

public interface CdtCriteria extends Criteria<TypedValue> {

    public Map<String, Object> toJsonMap(final ExtendedDataTypeProvider dtp);

    public static CdtCriteria fromJsonMap(final Map<String, Object> jsonMap, final ExtendedDataTypeProvider dtp) {
        final String criteriaType = (String)jsonMap.get("criteriaType");
        if (CdtFilter.class.getSimpleName().equals(criteriaType)) {
            return CdtFilter.fromJsonMap(jsonMap, dtp);
        }
        if (CdtLogicalExpression.class.getSimpleName().equals(criteriaType)) {
            return CdtLogicalExpression.fromJsonMap(jsonMap, dtp);
        }
        if (CdtSearch.class.getSimpleName().equals(criteriaType)) {
            return CdtSearch.fromJsonMap(jsonMap, dtp);
        }
        // Reached when criteriaType is absent, null or names none of the three classes, since
        // equals with a null argument returns false.
        throw new IllegalArgumentException("Unsupported criteria type. Criteria json: " + jsonMap);
    }
}
