/*
 * Turns one query filter (operator, field path and typed value) into an Elasticsearch
 * FilterBuilder for documents of a target datatype. convert switches on the operator and hands off
 * to one method per operator; each negated operator wraps its positive builder in notFilter. Type
 * checks resolve the field's nested type and the value's instance type through the datatype
 * provider, and any mismatch or unsupported shape is raised through
 * CriteriaToQueryBuilder.unsupportedCriteria. A value that is null or an empty string counts as
 * null, and the range operators turn such values into null, not-null, match-all or zero-limit
 * filters. The id property, looked up through the persistence metadata provider, is matched by
 * document id rather than by a term on the field.
 */
package com.talsatra.dl.repo.es;

import static com.google.common.base.Preconditions.checkNotNull;
import static org.elasticsearch.index.query.FilterBuilders.andFilter;
import static org.elasticsearch.index.query.FilterBuilders.idsFilter;
import static org.elasticsearch.index.query.FilterBuilders.inFilter;
import static org.elasticsearch.index.query.FilterBuilders.limitFilter;
import static org.elasticsearch.index.query.FilterBuilders.matchAllFilter;
import static org.elasticsearch.index.query.FilterBuilders.missingFilter;
import static org.elasticsearch.index.query.FilterBuilders.notFilter;
import static org.elasticsearch.index.query.FilterBuilders.orFilter;
import static org.elasticsearch.index.query.FilterBuilders.rangeFilter;
import static org.elasticsearch.index.query.FilterBuilders.termFilter;

import com.talsatra.dl.cdt.Datatypes;
import com.talsatra.dl.query.Criteria;
import com.talsatra.dl.query.Filter;
import com.talsatra.dl.query.FilterOperator;
import com.talsatra.dl.repo.cdt.CdtPersistenceMetadataProvider;
import com.appiancorp.suiteapi.type.Datatype;
import com.appiancorp.suiteapi.type.NamedTypedValue;
import com.appiancorp.suiteapi.type.TypedValue;
import com.appiancorp.type.TalsatraTypeLong;
import com.appiancorp.type.ExtendedDataTypeProvider;
import com.appiancorp.type.json.JsonContext;
import com.appiancorp.type.json.JsonConverter;
import com.google.common.base.Strings;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.elasticsearch.index.query.FilterBuilder;
import org.elasticsearch.index.query.MissingFilterBuilder;
import org.elasticsearch.index.query.QueryFilterBuilder;
import org.elasticsearch.index.query.WildcardQueryBuilder;

/**
 * Holds no per-call state beyond the two providers, so one instance can convert any number of
 * filters.
 */
final class FilterToFilterBuilder {

    /**
     * Resolves type ids, both for nested field paths of the target type and for the filter values'
     * instance types.
     */
    private final ExtendedDataTypeProvider dtProvider;
    /**
     * Supplies the id property of the target type, which decides whether EQUALS becomes an ids
     * filter or a term filter.
     */
    private final CdtPersistenceMetadataProvider persistenceMdProvider;

    public FilterToFilterBuilder(ExtendedDataTypeProvider dtProvider, CdtPersistenceMetadataProvider persistenceMdProvider) {
        this.dtProvider = checkNotNull(dtProvider);
        this.persistenceMdProvider = checkNotNull(persistenceMdProvider);
    }

    /**
     * Entry point: reads the operator, field and value once and dispatches. With NOT_EQUALS or
     * NOT_IN, any document the positive filter rejects passes, including documents whose field is
     * missing. Any operator not listed falls to the default branch and is reported as unsupported.
     */
    @SuppressWarnings("unchecked")
    public FilterBuilder convert(Datatype target, Filter<TypedValue> filter, Criteria rootCriteria) {
        FilterOperator op = filter.getOperator();
        String field = filter.getField();
        TypedValue filterValueTv = filter.getValue();
        switch (op) {
            case IS_NULL:
                return convertIsNullFilter(target, field, rootCriteria);
            case NOT_NULL:
                return convertIsNotNullFilter(target, field, rootCriteria);
            case EQUALS:
                return convertEqualsFilter(target, field, filterValueTv, rootCriteria);
            case NOT_EQUALS:
                // With a null value, EQUALS yields the null filter, so NOT_EQUALS on null means
                // the field is present and non-null.
                return notFilter(convertEqualsFilter(target, field, filterValueTv, rootCriteria));
            case IN:
                return convertInFilter(target, field, filterValueTv, rootCriteria);
            case NOT_IN:
                return notFilter(convertInFilter(target, field, filterValueTv, rootCriteria));
            case CONTAINS_ANY:
                return convertContainsAnyFilter(target, field, filterValueTv, rootCriteria);            
            case GREATER_THAN:
                return convertGreaterThan(target, field, filterValueTv, rootCriteria);
            case GREATER_EQUALS_THAN:
                return convertGreaterEqualsThan(target, field, filterValueTv, rootCriteria);
            case LESS_THAN:
                return convertLessThan(target, field, filterValueTv, rootCriteria);
            case LESS_EQUALS_THAN:
                return convertLessEqualsThan(target, field, filterValueTv, rootCriteria);
            case BETWEEN:
                return convertBetween(target, field, filterValueTv, rootCriteria);
            case STARTS_WITH:
                return convertStartsWith(target, field, filterValueTv, rootCriteria);
            case NOT_STARTS_WITH:
                return convertNotStartsWith(target, field, filterValueTv, rootCriteria);
            case ENDS_WITH:
                return convertEndsWith(target, field, filterValueTv, rootCriteria);
            case NOT_ENDS_WITH:
                return convertNotEndsWith(target, field, filterValueTv, rootCriteria);
            case INCLUDES:
                return convertIncludes(target, field, filterValueTv, rootCriteria);
            case NOT_INCLUDES:
                return convertNotIncludes(target, field, filterValueTv, rootCriteria);
            default:
                throw CriteriaToQueryBuilder.unsupportedCriteria(target, rootCriteria,
                    "filter operator not supported [operator=" + op.getSymbol() + "]");
        }
    }
    
    /**
     * A null bound means anything present is greater, so it becomes the not-null filter. Otherwise
     * a strict range filter is built, and documents without the field fail it.
     */
    @SuppressWarnings("unchecked")
	private FilterBuilder convertGreaterThan(Datatype target, String field, TypedValue filterValueTv, Criteria rootCriteria) {
        if (!isNull(filterValueTv)) {
        	return rangeFilter(field).gt(rangeFilterValue(filterValueTv.getValue()));
        } else {
            return convertIsNotNullFilter(target, field, rootCriteria);
        }
    }

	/**
	 * Every value, null included, is treated as at least null, so a null bound matches all
	 * documents. A non-null bound gives a gte range filter.
	 */
	@SuppressWarnings("unchecked")
	private FilterBuilder convertGreaterEqualsThan(Datatype target, String field, TypedValue filterValueTv, Criteria rootCriteria) {
        if (isNull(filterValueTv)) {
        	return matchAllFilter();
		} else {
			return wrapIfTvNull(target, field, filterValueTv, rootCriteria, rangeFilter(field).gte(rangeFilterValue(filterValueTv.getValue())));
		}
    }

	/**
	 * Validates the value before reading it: it must be a list, its element type (getTypeof) must
	 * match the field's, and it must hold exactly two elements. Bounds are exclusive. Example: [5,
	 * 10] gives gt 5 AND (null OR lt 10), and the gt part drops the null documents. With [null,
	 * 10] it is just the LESS_THAN filter; with [5, null] just GREATER_THAN; with [null, null] the
	 * else branch ANDs the not-null filter with a zero limit filter.
	 */
	private FilterBuilder convertBetween(Datatype target, String field, TypedValue filterValueTv, Criteria rootCriteria) {
		Long fieldTypeId = Datatypes.getNestedPropertyInstanceType(target.getId(), field, dtProvider);
        Datatype fieldDt = dtProvider.getTypeSafe(fieldTypeId);
        Long filterValueTypeId = filterValueTv.getInstanceType();
        Datatype filterValueDt = dtProvider.getTypeSafe(filterValueTypeId);
        if (!Datatypes.isList(filterValueDt)) {
        	throw CriteriaToQueryBuilder.unsupportedCriteria(target, rootCriteria, 
        			"target value for between filter must be a list, but was: " + filterValueDt);	
        } else if (!(filterValueDt.getTypeof().equals(fieldDt.getTypeof()))) {
        	throw CriteriaToQueryBuilder.unsupportedCriteria(target, rootCriteria, 
        			filterByWrongTypeMsg(fieldDt, filterValueDt));
        } else if (((Object [])filterValueTv.getValue()).length != 2) {
        	throw CriteriaToQueryBuilder.unsupportedCriteria(target, rootCriteria, 
        			"target value for BETWEEN filter must be a list with length 2, but was: "
        			+ filterValueTv);
        }
        @SuppressWarnings("unchecked")
		Object[] filterValues = (Object []) filterValueTv.getValue();
        // Make a TypedValue with the field's type
        TypedValue fromTypedValue = new TypedValue(fieldTypeId, filterValues[0]);
        TypedValue toTypedValue = new TypedValue(fieldTypeId, filterValues[1]);
		// Handle the null tv's.
		if (isNull(fromTypedValue) && !isNull(toTypedValue)) {
			return convertLessThan(target, field, toTypedValue, rootCriteria);
		} else if (!isNull(fromTypedValue) && isNull(toTypedValue)) {
			return convertGreaterThan(target, field, fromTypedValue, rootCriteria);
		} else {
			FilterBuilder greaterThanFilter = convertGreaterThan(target, field, fromTypedValue, rootCriteria);
			FilterBuilder lessThanFilter = convertLessThan(target, field, toTypedValue, rootCriteria);
			return andFilter(greaterThanFilter, lessThanFilter);
		}
	}

	/**
	 * Nothing is less than null, so a null bound gives a zero limit filter, which lets no
	 * documents through. Otherwise null or missing fields are ORed in, so they count as lower than
	 * any value.
	 */
	@SuppressWarnings("unchecked")
	private FilterBuilder convertLessThan(Datatype target, String field, TypedValue filterValueTv, Criteria rootCriteria) {
        if (isNull(filterValueTv)) {
        	return limitFilter(0);
        } else {
            return orFilter(
		        	convertIsNullFilter(target, field, rootCriteria),
		        	rangeFilter(field).lt(rangeFilterValue(filterValueTv.getValue())));
        }
	}

	/**
	 * Only null is at most null, so a null bound gives just the null filter. Otherwise null or
	 * missing fields are ORed with the lte range filter.
	 */
	@SuppressWarnings("unchecked")
	private FilterBuilder convertLessEqualsThan(Datatype target, String field, TypedValue filterValueTv, Criteria rootCriteria) {
		FilterBuilder nullFilter = convertIsNullFilter(target, field, rootCriteria);
        if (isNull(filterValueTv)) {
        	return nullFilter;
        } else {
        	return orFilter(nullFilter, rangeFilter(field).lte(rangeFilterValue(filterValueTv.getValue())));
        }
	}
	
	/**
	 * The escaped value gets a trailing wildcard and runs as a wildcard query wrapped as a filter.
	 * Example: "a*b" becomes "a\*b*", so the star is matched literally.
	 */
	private FilterBuilder convertStartsWith(Datatype target, String field, TypedValue filterValueTv, Criteria rootCriteria) {
		String value = checkGetWildcardFilterValue(target, field, filterValueTv, rootCriteria);
		WildcardQueryBuilder queryBuilder = new WildcardQueryBuilder(field, value + "*");
		return new QueryFilterBuilder(queryBuilder);
	}

	/**
	 * Documents missing the field also pass, because the wildcard query cannot match them.
	 */
	private FilterBuilder convertNotStartsWith(Datatype target, String field, TypedValue filterValueTv, Criteria rootCriteria) {
		return notFilter(convertStartsWith(target, field, filterValueTv, rootCriteria));
	}
	
	/**
	 * Same as STARTS_WITH but with a leading wildcard, e.g. "log" becomes "*log".
	 */
	private FilterBuilder convertEndsWith(Datatype target, String field, TypedValue filterValueTv, Criteria rootCriteria) {
		String value = checkGetWildcardFilterValue(target, field, filterValueTv, rootCriteria);
		WildcardQueryBuilder queryBuilder = new WildcardQueryBuilder(field, "*" + value);
		return new QueryFilterBuilder(queryBuilder);
	}

	private FilterBuilder convertNotEndsWith(Datatype target, String field, TypedValue filterValueTv, Criteria rootCriteria) {
		return notFilter(convertEndsWith(target, field, filterValueTv, rootCriteria));
	}
	
	/**
	 * The value is wrapped in wildcards on both sides, so it matches anywhere in the field, e.g.
	 * "x?" becomes "*x\?*".
	 */
	private FilterBuilder convertIncludes(Datatype target, String field, TypedValue filterValueTv, Criteria rootCriteria) {
		String value = checkGetWildcardFilterValue(target, field, filterValueTv, rootCriteria);
		WildcardQueryBuilder queryBuilder = new WildcardQueryBuilder(field, "*" + value + "*");
		return new QueryFilterBuilder(queryBuilder);        
    }

	private FilterBuilder convertNotIncludes(Datatype target, String field, TypedValue filterValueTv, Criteria rootCriteria) {
		return notFilter(convertIncludes(target, field, filterValueTv, rootCriteria));
	}
	
	/**
	 * Shared check for the three wildcard operators. Unlike the range operators, a null or empty
	 * value is rejected here rather than turned into a null filter, because an empty pattern would
	 * reduce to a bare "*" or "**".
	 */
	private String checkGetWildcardFilterValue(Datatype target, String field, TypedValue filterValueTv, Criteria criteria) {
		Long filterValueTypeId = filterValueTv.getInstanceType();
		// A null type id also fails this equals test and is reported the same way.
		if (!TalsatraTypeLong.STRING.equals(filterValueTypeId)) {
        	throw CriteriaToQueryBuilder.unsupportedCriteria(target, criteria,
        			"Type id is not an STRING but " + filterValueTypeId);
        }
		String filterValue = (String) filterValueTv.getValue();
		if (Strings.isNullOrEmpty(filterValue)) {
			throw CriteriaToQueryBuilder.unsupportedCriteria(target, criteria,
                    "This filter does not allow null or empty filter value, field: " + field);
		}
		return escapeWildcardChars(filterValue);
	}

	
    /*
     * ORs a null-matching filter into the given filter when the filter value is null.
     */
    private FilterBuilder wrapIfTvNull(Datatype target, String field, TypedValue filterValueTv, 
    		Criteria rootCriteria, FilterBuilder other) {
    	// Only a null value adds the null filter; a non-null value returns the given filter
    	// unchanged.
    	if (isNull(filterValueTv)) {
    		return orFilter(other, convertIsNullFilter(target, field, rootCriteria));
    	} else {
    		return other;
    	}
	}
    
    /**
     * Non-Date values pass through unchanged.
     */
    private static Object rangeFilterValue(Object value) {
    	// Dates are passed to range filters as epoch milliseconds.
        return ((value instanceof Date) ? ((Date) value).getTime() : value);
    }

	
    ////////////// NULL FILTERS ///////////////////////////////////////////////
    /////////////// is_null() not_null() /////////////
    
	private FilterBuilder convertIsNotNullFilter(Datatype fromDt, String field, Criteria rootCriteria) {
		// Negating the missing/null filter keeps only documents whose field holds a non-null
		// value.
		return notFilter(convertIsNullFilter(fromDt, field, rootCriteria));
	}
	
	/*
	 * Matches documents where the field is missing or explicitly null.
	 */
    private FilterBuilder convertIsNullFilter(Datatype fromDt, String field, Criteria rootCriteria) {
        MissingFilterBuilder mfb = missingFilter(field);        
        mfb.existence(true);
        mfb.nullValue(true);
        return mfb;
    }
    
    /////////////// DOCUMENT ID EQUALS() ///////////////
    private FilterBuilder convertEqualsFilter(Datatype fromDt, String field, TypedValue filterValueTv, Criteria rootCriteria) {
        // A null or empty-string value turns EQUALS into the null filter. Otherwise the value's
        // type id must equal the field's type id exactly, which is stricter than the element-type
        // comparison used by IN, BETWEEN and CONTAINS_ANY, and list-typed fields are rejected.
        if (isNull(filterValueTv)) {
        	return convertIsNullFilter(fromDt, field, rootCriteria);
        } else {
            Long filterValueDtId = filterValueTv.getInstanceType();
            Datatype filterValueDt = dtProvider.getTypeSafe(filterValueDtId);
            
            Long targetFieldDtId = Datatypes.getNestedPropertyInstanceType(fromDt.getId(), field, dtProvider);
            Datatype targetFieldDt = dtProvider.getTypeSafe(targetFieldDtId);
            if (!filterValueDtId.equals(targetFieldDtId)) {
            	throw CriteriaToQueryBuilder.unsupportedCriteria(fromDt, rootCriteria, 
            			filterByWrongTypeMsg(targetFieldDt, filterValueDt));
            } else if (targetFieldDt.isListType()) {
                throw CriteriaToQueryBuilder.unsupportedCriteria(fromDt, rootCriteria, 
                		"EQUALS filter is not supported on a list field: " + field);                
            }

            // The id field is matched with an ids filter against the document id, using the id's
            // string form; every other field uses a term filter on the value's JSON form.
            NamedTypedValue idFieldNtv = persistenceMdProvider.getIdProperty(fromDt);
            if(field.equals(idFieldNtv.getName())) {
                String id = EsIdentifiers.convertIdToString(filterValueTv, dtProvider);
                return idsFilter().addIds(id);
            } else {
                Object filterValueJson = convertToJson(filterValueTv);
                return termFilter(field, filterValueJson);
            }
       }
    }

	/////////////// IN(list) /////////////
    private FilterBuilder convertInFilter(Datatype fromDt, String field, TypedValue filterValueTv, Criteria rootCriteria) {     
        // IN needs a single-valued, non-record field and a list value of the same element type. It
        // becomes a terms-style in filter over the JSON form of the list. Unlike CONTAINS_ANY, an
        // empty list is not rejected here.
        Long fieldTypeId = Datatypes.getNestedPropertyInstanceType(fromDt.getId(), field, dtProvider);
        Datatype fieldDt = dtProvider.getTypeSafe(fieldTypeId);
        if (Datatypes.isList(fieldDt) || fieldDt.isRecordType()) {
            throw CriteriaToQueryBuilder.unsupportedCriteria(fromDt, rootCriteria,
                "IN filter can only be applied to a list of simple types, but the field [" + field + "] is of type: "
                    + fieldDt);
        } else {
            Long filterValueTypeId = filterValueTv.getInstanceType();
            Datatype filterValueDt = dtProvider.getTypeSafe(filterValueTypeId);
            if (!Datatypes.isList(filterValueDt)) {
                throw CriteriaToQueryBuilder.unsupportedCriteria(fromDt, rootCriteria, 
                		"target value for IN filter must be a list, but was: " + filterValueDt);
            } else if (!(filterValueDt.getTypeof().equals(fieldDt.getTypeof()))) {
                throw CriteriaToQueryBuilder.unsupportedCriteria(fromDt, rootCriteria, 
               		filterByWrongTypeMsg(fieldDt, filterValueDt));
            }
            @SuppressWarnings("unchecked")
            List<Object> filterValueJson = (List<Object>) convertToJson(filterValueTv);
            Object [] filterValueJsonArray = filterValueJson.toArray(new Object[filterValueJson.size()]);
            return inFilter(field, filterValueJsonArray);
        }
    }

	/////////////// CONTAINS_ANY(list) /////////////
    private FilterBuilder convertContainsAnyFilter(Datatype fromDt, String field, TypedValue filterValueTv, Criteria rootCriteria) {     
        // The mirror of IN: the field itself must be a list of simple values, and the in filter
        // matches a document when any stored element equals any given value. Example: tags [a, b]
        // matches a value list [b, c].
        Long fieldTypeId = Datatypes.getNestedPropertyInstanceType(fromDt.getId(), field, dtProvider);
        Datatype fieldDt = dtProvider.getTypeSafe(fieldTypeId);
        if (Datatypes.isList(fieldDt) && !fieldDt.isRecordType()) {
            Long filterValueTypeId = filterValueTv.getInstanceType();
            Datatype filterValueDt = dtProvider.getTypeSafe(filterValueTypeId);
            if (!Datatypes.isList(filterValueDt)) {
                throw CriteriaToQueryBuilder.unsupportedCriteria(fromDt, rootCriteria, 
                		"target value for CONTAINS_ANY filter must be a list, but was: " + filterValueDt);
            } else if (!(filterValueDt.getTypeof().equals(fieldDt.getTypeof()))) {
                throw CriteriaToQueryBuilder.unsupportedCriteria(fromDt, rootCriteria, 
               		filterByWrongTypeMsg(fieldDt, filterValueDt));
            } else if (((Object [])filterValueTv.getValue()).length == 0) {
                throw CriteriaToQueryBuilder.unsupportedCriteria(fromDt, rootCriteria, 
                		"target value for CONTAINS_ANY filter must be a non-empty list, but was: "
                		+ filterValueTv);
            }
            @SuppressWarnings("unchecked")
            List<Object> filterValueJson = (List<Object>) convertToJson(filterValueTv);
            Object [] filterValueJsonArray = filterValueJson.toArray(new Object[filterValueJson.size()]);
            return inFilter(field, filterValueJsonArray);
       } else {
            throw CriteriaToQueryBuilder.unsupportedCriteria(fromDt, rootCriteria,
                "CONTAINS_ANY filter can only be applied to a list of simple types, but the field [" + field 
                + "] is of type: " + fieldDt);
        }
    }

    
	/**
	 * Serializes the typed value with the platform JSON converter, with noTimeRounding set on the
	 * context, and returns only the entry under the "#v" key of the resulting map. That is the
	 * plain value used in term and in filters.
	 */
	@SuppressWarnings("unchecked")
	private Object convertToJson(TypedValue tv) {
		JsonContext jsonContext = new JsonContext(dtProvider).noTimeRounding();
		Map<String, ?> json = (Map<String, ?>) JsonConverter.toJsonObject(tv, jsonContext);
		return json.get("#v");
	}
	
    /*
     * Escapes the Lucene wildcard escape character and the wildcard characters.
     */
    private static String escapeWildcardChars(String val) {
        // Backslash is escaped first; otherwise the backslashes added for '*' and '?' would
        // themselves be doubled. Example: "a\b*" becomes "a\\b\*".
        return val.replace("\\", "\\\\").replace("*", "\\*").replace("?", "\\?");
    }

    /**
     * A null TypedValue, a null payload and an empty string all count as null, so EQUALS "" takes
     * the same path as EQUALS null.
     */
    private static boolean isNull(TypedValue tv) {
		return tv == null || tv.getValue() == null || "".equals(tv.getValue());
	}
	
	/**
	 * Builds the mismatch message used by the EQUALS, IN, BETWEEN and CONTAINS_ANY type checks.
	 */
	private static String filterByWrongTypeMsg(Datatype expected, Datatype actual) {
    	return "filter value has wrong type [expected=" + Datatypes.asString(expected)
    			+ ", actual=" + Datatypes.asString(actual) + "]";		
	}
}
