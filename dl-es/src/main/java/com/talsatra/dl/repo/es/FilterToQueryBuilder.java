/*
 * Translates one filter, made of an operator, a field path and a typed value, into an
 * Elasticsearch query builder. convert dispatches on the operator. Each helper looks up the
 * field's datatype through the datatype provider and checks the value's type against it, throwing
 * an unsupported-criteria exception (or UnsupportedOperationException for null range bounds)
 * before anything is built. Negated operators wrap their positive query in a bool must_not, range
 * operators turn dates into epoch millis, and pattern operators build wildcard queries from
 * escaped strings. Term values pass through the JSON converter first, and EQUALS on the type's id
 * property becomes an ids query.
 */
package com.talsatra.dl.repo.es;

import com.talsatra.dl.cdt.Datatypes;
import com.talsatra.dl.query.FilterOperator;
import com.talsatra.dl.query.cdt.CdtCriteria;
import com.talsatra.dl.query.cdt.CdtFilter;
import com.talsatra.dl.repo.cdt.CdtPersistenceMetadataProvider;
import com.appiancorp.suiteapi.type.Datatype;
import com.appiancorp.suiteapi.type.NamedTypedValue;
import com.appiancorp.suiteapi.type.TypedValue;
import com.appiancorp.type.TalsatraTypeLong;
import com.appiancorp.type.ExtendedDataTypeProvider;
import com.appiancorp.type.json.JsonContext;
import com.appiancorp.type.json.JsonConverter;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.query.RangeQueryBuilder;
import org.elasticsearch.index.query.TermsQueryBuilder;
import org.elasticsearch.index.query.WildcardQueryBuilder;

/** Converts {@code CdtFilter} into {@code QueryBuilder} instances. */
final class FilterToQueryBuilder {

  /**
   * Format name set on each range query whose value is a Date, so Elasticsearch reads the number
   * produced by rangeQueryValue as milliseconds since the epoch.
   */
  private static final String EPOCH_DATE_FORMAT = "epoch_millis";

  /**
   * Resolves datatype ids and nested field paths to Datatype objects; it is also handed to the
   * JSON converter and to id string conversion.
   */
  private final ExtendedDataTypeProvider dtProvider;

  /**
   * Supplies the id property of a type, which decides whether EQUALS becomes an ids query instead
   * of a term query.
   */
  private final CdtPersistenceMetadataProvider persistenceMdProvider;

  public FilterToQueryBuilder(ExtendedDataTypeProvider dtProvider, CdtPersistenceMetadataProvider persistenceMdProvider) {
    // Both dependencies are required; a null argument fails here with NullPointerException instead
    // of later, during conversion.
    this.dtProvider = Preconditions.checkNotNull(dtProvider);
    this.persistenceMdProvider = Preconditions.checkNotNull(persistenceMdProvider);
  }

  /** Convert filter to {@code QueryBuilder}. */
  public QueryBuilder convert(Datatype target, CdtFilter filter, CdtCriteria rootCriteria) {
    // The three parts are read once and passed to the helper for the operator; rootCriteria is
    // only carried along so that failures can report the whole criteria.
    FilterOperator op = filter.getOperator();
    String field = filter.getField();
    TypedValue filterValueTv = filter.getValue();

    switch (op) {
      case IS_NULL:
        return convertIsNullFilter(field);
      case NOT_NULL:
        return convertIsNotNullFilter(field);
      case EQUALS:
        return convertEqualsFilter(target, field, filterValueTv, rootCriteria);
      // With a null value EQUALS yields must_not(exists), so NOT_EQUALS on null becomes must_not
      // of that and matches documents where the field exists.
      case NOT_EQUALS:
        // NOT_EQUALS(nested, val) equivalend to NOT(EQUALS(nested, val)), so we can simply invert EQUALS query.
        return QueryBuilders.boolQuery().mustNot(convertEqualsFilter(target, field, filterValueTv, rootCriteria));
      case IN:
        return convertInFilter(target, field, filterValueTv, rootCriteria);
      case NOT_IN:
        // IN(nested, [1,2,3]) equivalent to EQUALS(nested, 1) || EQUALS(nested, 2) || EQUALS(nested, 3).
        // NOT_IN(nested, [1,2,3]) equivalend to NOT(IN(nested, [1,2,3])), so we can simply invert IN query.
        return QueryBuilders.boolQuery().mustNot(convertInFilter(target, field, filterValueTv, rootCriteria));
      // The four single-bound range operators do no type check against the field; only a null or
      // empty-string value is rejected.
      case GREATER_THAN:
        return convertGreaterThan(field, filterValueTv);
      case GREATER_EQUALS_THAN:
        return convertGreaterEqualsThan(field, filterValueTv);
      case LESS_THAN:
        return convertLessThan(field, filterValueTv);
      case LESS_EQUALS_THAN:
        return convertLessEqualsThan(field, filterValueTv);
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
      case CONTAINS:
        return convertContainsFilter(target, field, filterValueTv, rootCriteria);
      case CONTAINS_ANY:
        return convertContainsAnyFilter(target, field, filterValueTv, rootCriteria);
      // Any operator without a case here is rejected, with its symbol in the message.
      default:
        throw CriteriaToQueryBuilder.unsupportedCriteria(target, rootCriteria, "filter operator not supported [operator=" + op.getSymbol() + "]");
    }
  }

  private QueryBuilder convertGreaterThan(String field, TypedValue filterValueTv) {
    // isNull also counts an empty string, so a bound of "" throws here just like a null bound.
    if (isNull(filterValueTv)) {
      throw new UnsupportedOperationException("Filtering for a value greater than null is not supported. Field: " + field);
    }

    // Example: a Date 1500 ms after the epoch yields gt(1500L); non-Date values are passed
    // unchanged.
    RangeQueryBuilder rangeQueryBuilder = QueryBuilders.rangeQuery(field).gt(rangeQueryValue(filterValueTv.getValue()));
    // The check is made on the original value, not on the converted long, so the format is set
    // only when a Date was converted.
    if (filterValueTv.getValue() instanceof Date) {
      rangeQueryBuilder.format(EPOCH_DATE_FORMAT);
    }
    return rangeQueryBuilder;
  }

  private QueryBuilder convertGreaterEqualsThan(String field, TypedValue filterValueTv) {
    if (isNull(filterValueTv)) {
      throw new UnsupportedOperationException("Filtering for a value greater than or equal to null is not supported. Field: " + field);
    }

    RangeQueryBuilder rangeQueryBuilder = QueryBuilders.rangeQuery(field).gte(rangeQueryValue(filterValueTv.getValue()));
    if (filterValueTv.getValue() instanceof Date) {
      rangeQueryBuilder.format(EPOCH_DATE_FORMAT);
    }
    return rangeQueryBuilder;
  }

  /**
   * Both bounds are inclusive: BETWEEN [1, 5] builds gte 1 and lte 5, so it matches 1 to 5.
   */
  private QueryBuilder convertBetween(Datatype target, String field, TypedValue filterValueTv, CdtCriteria rootCriteria) {
    // The field type is resolved from the nested path on the target type; the value's list type
    // must agree with it below.
    Long fieldTypeId = Datatypes.getNestedPropertyInstanceType(target.getId(), field, dtProvider);
    Datatype fieldDt = dtProvider.getTypeSafe(fieldTypeId);
    Long filterValueTypeId = filterValueTv.getInstanceType();
    Datatype filterValueDt = dtProvider.getTypeSafe(filterValueTypeId);

    // BETWEEN takes both bounds as one list value.
    if (!Datatypes.isList(filterValueDt)) {
      throw CriteriaToQueryBuilder.unsupportedCriteria(target, rootCriteria, "target value for between filter must be a list, but was: " + filterValueDt);
    }

    // Both datatypes must agree on getTypeof; otherwise the message shows the field type as
    // expected and the value type as actual.
    if (!filterValueDt.getTypeof().equals(fieldDt.getTypeof())) {
      throw CriteriaToQueryBuilder.unsupportedCriteria(target, rootCriteria, filterByWrongTypeMsg(fieldDt, filterValueDt));
    }

    // The value is cast to Object[] here, so a list must arrive as an array; [1, 5, 9] or [1] is
    // rejected.
    if ((((Object[]) filterValueTv.getValue())).length != 2) {
      throw CriteriaToQueryBuilder.unsupportedCriteria(target, rootCriteria, "target value for BETWEEN filter must be a list with length 2, but was: " + filterValueTv);
    }

    Object[] filterValues = (Object[]) filterValueTv.getValue();
    // Each bound is rewrapped with the field's type id rather than the list's, so the range
    // helpers see scalar values.
    TypedValue fromTypedValue = new TypedValue(fieldTypeId, filterValues[0]);
    TypedValue toTypedValue = new TypedValue(fieldTypeId, filterValues[1]);

    // Null is not allowed on either side.
    if (isNull(toTypedValue) || isNull(fromTypedValue)) {
      // Checking here gives a BETWEEN-specific message; otherwise the range helpers would throw
      // their own single-bound message.
      throw new UnsupportedOperationException("A null on either side of a BETWEEN filter is not supported. Field: " + field);
    }

    // The lower bound goes through gte and the upper through lte, so a Date in either bound gets
    // the epoch_millis format on its own clause.
    QueryBuilder greaterEqualsThanFilter = convertGreaterEqualsThan(field, fromTypedValue);
    QueryBuilder lessEqualsThanFilter = convertLessEqualsThan(field, toTypedValue);
    // must on both clauses gives AND; reversed bounds such as [5, 1] are not reordered and build a
    // range no value can meet.
    return QueryBuilders.boolQuery().must(greaterEqualsThanFilter).must(lessEqualsThanFilter);
  }

  private QueryBuilder convertLessThan(String field, TypedValue filterValueTv) {
    if (isNull(filterValueTv)) {
      throw new UnsupportedOperationException("Filtering for a value less than null is not supported. Field: " + field);
    }

    // Same date handling as greater-than: lt receives epoch millis and the format marks them as
    // such.
    RangeQueryBuilder range = QueryBuilders.rangeQuery(field).lt(rangeQueryValue(filterValueTv.getValue()));
    if (filterValueTv.getValue() instanceof Date) {
      range.format(EPOCH_DATE_FORMAT);
    }
    return range;
  }

  private QueryBuilder convertLessEqualsThan(String field, TypedValue filterValueTv) {
    if (isNull(filterValueTv)) {
      throw new UnsupportedOperationException("Filtering for a value less than or equal to null is not supported. Field: " + field);
    }

    RangeQueryBuilder range = QueryBuilders.rangeQuery(field).lte(rangeQueryValue(filterValueTv.getValue()));
    if (filterValueTv.getValue() instanceof Date) {
      range.format(EPOCH_DATE_FORMAT);
    }
    return range;
  }

  private QueryBuilder convertStartsWith(Datatype target, String field, TypedValue filterValueTv, CdtCriteria rootCriteria) {
    // Example: the value "ab?" is escaped to "ab\?" and becomes the pattern "ab\?*".
    String value = checkGetWildcardQueryValue(target, field, filterValueTv, rootCriteria);
    return new WildcardQueryBuilder(field, value + "*");
  }

  private QueryBuilder convertNotStartsWith(Datatype target, String field, TypedValue filterValueTv, CdtCriteria rootCriteria) {
    // The negation wraps the full positive query, so its validation errors are thrown unchanged.
    return QueryBuilders.boolQuery().mustNot(convertStartsWith(target, field, filterValueTv, rootCriteria));
  }

  private QueryBuilder convertEndsWith(Datatype target, String field, TypedValue filterValueTv, CdtCriteria rootCriteria) {
    String value = checkGetWildcardQueryValue(target, field, filterValueTv, rootCriteria);
    // The leading * matches any prefix; the value "xyz" becomes the pattern "*xyz".
    return new WildcardQueryBuilder(field, "*" + value);
  }

  private QueryBuilder convertNotEndsWith(Datatype target, String field, TypedValue filterValueTv, CdtCriteria rootCriteria) {
    return QueryBuilders.boolQuery().mustNot(convertEndsWith(target, field, filterValueTv, rootCriteria));
  }

  private QueryBuilder convertIncludes(Datatype target, String field, TypedValue filterValueTv, CdtCriteria rootCriteria) {
    String value = checkGetWildcardQueryValue(target, field, filterValueTv, rootCriteria);
    // The value "mid" becomes "*mid*", which matches it anywhere in the field value.
    return new WildcardQueryBuilder(field, "*" + value + "*");
  }

  private QueryBuilder convertNotIncludes(Datatype target, String field, TypedValue filterValueTv, CdtCriteria rootCriteria) {
    return QueryBuilders.boolQuery().mustNot(convertIncludes(target, field, filterValueTv, rootCriteria));
  }

  private String checkGetWildcardQueryValue(Datatype target, String field, TypedValue filterValueTv, CdtCriteria criteria) {
    Long filterValueTypeId = filterValueTv.getInstanceType();
    // Only an instance type equal to STRING is accepted; the field's own type is not checked here.
    if (!TalsatraTypeLong.STRING.equals(filterValueTypeId)) {
      throw CriteriaToQueryBuilder.unsupportedCriteria(target, criteria, "Type id is not an STRING but " + filterValueTypeId);
    }
    String filterValue = (String) filterValueTv.getValue();
    // Empty strings are refused too; with an empty value STARTS_WITH would build the pattern "*"
    // alone.
    if (Strings.isNullOrEmpty(filterValue)) {
      throw CriteriaToQueryBuilder.unsupportedCriteria(target, criteria, "This query does not allow null or empty query value, field: " + field);
    }
    // Escaping runs after validation and before the caller adds its own * wildcards, so only the
    // user-supplied * and ? become literal.
    return escapeWildcardChars(filterValue);
  }

  /**
   * Converts a Date to its getTime() long and returns any other value unchanged; it is static
   * because it needs no provider.
   */
  private static Object rangeQueryValue(Object value) {
    // Dates are passed as epoch millis.
    return (value instanceof Date) ? ((Date) value).getTime() : value;
  }

  private QueryBuilder convertIsNotNullFilter(String field) {
    // Used for NOT_NULL; it matches documents that have an indexed value in the field.
    return QueryBuilders.existsQuery(field);
  }

  private QueryBuilder convertIsNullFilter(String field) {
    // IS_NULL is expressed as the negation of exists, and EQUALS with a null value reuses it.
    return QueryBuilders.boolQuery().mustNot(QueryBuilders.existsQuery(field));
  }

  private QueryBuilder convertEqualsFilter(Datatype fromDt, String field, TypedValue filterValueTv, CdtCriteria rootCriteria) {
    // A null or empty-string value turns EQUALS into an IS_NULL query instead of a type error.
    if (isNull(filterValueTv)) {
      return convertIsNullFilter(field);
    }

    Long filterValueDtId = filterValueTv.getInstanceType();
    Datatype filterValueDt = dtProvider.getTypeSafe(filterValueDtId);

    Long targetFieldDtId = Datatypes.getNestedPropertyInstanceType(fromDt.getId(), field, dtProvider);
    Datatype targetFieldDt = dtProvider.getTypeSafe(targetFieldDtId);

    // Type ids are compared exactly, so a value whose type id differs from the field's is rejected
    // even if it could be converted.
    if (!filterValueDtId.equals(targetFieldDtId)) {
      throw CriteriaToQueryBuilder.unsupportedCriteria(fromDt, rootCriteria, filterByWrongTypeMsg(targetFieldDt, filterValueDt));
    }

    // List fields are served by CONTAINS; EQUALS compares only scalar fields.
    if (targetFieldDt.isListType()) {
      throw CriteriaToQueryBuilder.unsupportedCriteria(fromDt, rootCriteria, "EQUALS filter is not supported on a list field: " + field);
    }

    // The id property is matched to the filter field by name; a match produces an ids query on the
    // string form of the value.
    NamedTypedValue idFieldNtv = persistenceMdProvider.getIdProperty(fromDt);
    if (field.equals(idFieldNtv.getName())) {
      String id = EsIdentifiers.convertIdToString(filterValueTv, dtProvider);
      return QueryBuilders.idsQuery().addIds(new String[]{id});
    }

    // Other fields get a term query on the value's JSON form, the same form used for IN and
    // CONTAINS.
    Object filterValueJson = convertToJson(filterValueTv);
    return QueryBuilders.termQuery(field, filterValueJson);
  }

  private TermsQueryBuilder convertInFilter(Datatype fromDt, String field, TypedValue filterValueTv, CdtCriteria rootCriteria) {
    Long fieldTypeId = Datatypes.getNestedPropertyInstanceType(fromDt.getId(), field, dtProvider);
    Datatype fieldDt = dtProvider.getTypeSafe(fieldTypeId);

    // The field itself must be a scalar of non-record type; the list is the filter value.
    if (Datatypes.isList(fieldDt) || fieldDt.isRecordType()) {
      throw CriteriaToQueryBuilder.unsupportedCriteria(fromDt, rootCriteria, "IN filter can only be applied to a list of simple types, but the field [" +
          field + "] is of type: " + fieldDt);
    }

    Long filterValueTypeId = filterValueTv.getInstanceType();
    Datatype filterValueDt = dtProvider.getTypeSafe(filterValueTypeId);

    if (!Datatypes.isList(filterValueDt)) {
      throw CriteriaToQueryBuilder.unsupportedCriteria(fromDt, rootCriteria, "target value for IN filter must be a list, but was: " + filterValueDt);
    }

    if (!filterValueDt.getTypeof().equals(fieldDt.getTypeof())) {
      throw CriteriaToQueryBuilder.unsupportedCriteria(fromDt, rootCriteria, filterByWrongTypeMsg(fieldDt, filterValueDt));
    }

    // Example: IN on a number field with [1, 2, 3] yields a terms query on the three converted
    // values; an empty list is not rejected here, unlike CONTAINS_ANY.
    @SuppressWarnings("unchecked")
    List<Object> filterValueJson = (List<Object>) convertToJson(filterValueTv);

    return QueryBuilders.termsQuery(field, filterValueJson);
  }

  private QueryBuilder convertContainsFilter(Datatype fromDt, String field, TypedValue filterValueTv, CdtCriteria rootCriteria) {
    // Unlike EQUALS, a null or empty value is an error here rather than a null test.
    if (isNull(filterValueTv)) {
      throw CriteriaToQueryBuilder.unsupportedCriteria(fromDt, rootCriteria, "CONTAINS filter cannot operate on a null value: " + filterValueTv);
    }
    Long filterValueDtId = filterValueTv.getInstanceType();
    Datatype filterValueDt = dtProvider.getTypeSafe(filterValueDtId);

    Long targetFieldDtId = Datatypes.getNestedPropertyInstanceType(fromDt.getId(), field, dtProvider);
    Datatype targetFieldDt = dtProvider.getTypeSafe(targetFieldDtId);

    if (!targetFieldDt.isListType()) {
      throw CriteriaToQueryBuilder.unsupportedCriteria(fromDt, rootCriteria, "CONTAINS filter is not supported on a scalar field: " + field);
    }

    if (filterValueDt.isListType()) {
      throw CriteriaToQueryBuilder.unsupportedCriteria(fromDt, rootCriteria, "CONTAINS filter value may not be a list type: " + filterValueTv);
    }

    // getList of the value type must equal the field's type id: a scalar value of type T is valid
    // only against a field whose type is T's list type.
    if (!filterValueDt.getList().equals(targetFieldDtId)) {
      throw CriteriaToQueryBuilder.unsupportedCriteria(fromDt, rootCriteria, "CONTAINS filter target field datatype must be the list type of the filter value " +
          "datatype. Target field datatype: " + targetFieldDt + ", filter value datatype: " + filterValueDt);
    }

    Object filterValueJson = convertToJson(filterValueTv);
    // A term query on a multi-valued field matches when any of its elements equals the value.
    return QueryBuilders.termQuery(field, filterValueJson);
  }

  private TermsQueryBuilder convertContainsAnyFilter(Datatype fromDt, String field, TypedValue filterValueTv, CdtCriteria rootCriteria) {
    Long fieldTypeId = Datatypes.getNestedPropertyInstanceType(fromDt.getId(), field, dtProvider);
    Datatype fieldDt = dtProvider.getTypeSafe(fieldTypeId);

    // The field must be a list with non-record elements, the inverse of the scalar check made for
    // IN.
    if (!Datatypes.isList(fieldDt) || fieldDt.isRecordType()) {
      throw CriteriaToQueryBuilder.unsupportedCriteria(fromDt, rootCriteria, "CONTAINS_ANY filter can only be applied to a list of simple types, but the field [" +
          field + "] is of type: " + fieldDt);
    }

    Long filterValueTypeId = filterValueTv.getInstanceType();
    Datatype filterValueDt = dtProvider.getTypeSafe(filterValueTypeId);

    if (!Datatypes.isList(filterValueDt)) {
      throw CriteriaToQueryBuilder.unsupportedCriteria(fromDt, rootCriteria, "target value for CONTAINS_ANY filter must be a list, but was: " + filterValueDt);
    }

    if (!filterValueDt.getTypeof().equals(fieldDt.getTypeof())) {
      throw CriteriaToQueryBuilder.unsupportedCriteria(fromDt, rootCriteria, filterByWrongTypeMsg(fieldDt, filterValueDt));
    }

    // An empty list is refused here, while IN accepts one.
    if ((((Object[]) filterValueTv.getValue())).length == 0) {
      throw CriteriaToQueryBuilder.unsupportedCriteria(fromDt, rootCriteria, "target value for CONTAINS_ANY filter must be a non-empty list, but was: " + filterValueTv);
    }

    @SuppressWarnings("unchecked")
    List<Object> filterValueJson = (List<Object>) convertToJson(filterValueTv);

    return QueryBuilders.termsQuery(field, filterValueJson);
  }

  private Object convertToJson(TypedValue tv) {
    // A fresh context is built for every value, with noTimeRounding set.
    JsonContext jsonContext = new JsonContext(dtProvider).noTimeRounding();
    @SuppressWarnings("unchecked")
    Map<String, ?> json = (Map<String, ?>) JsonConverter.toJsonObject(tv, jsonContext);
    // The converter's result is read as a map and only its "#v" entry is used as the query value;
    // the IN and CONTAINS_ANY callers cast it to List.
    return json.get("#v");
  }

  /** Note this is not a perfectly full escaping - we only escape * and ?, further work may be needed (to escape any other special chars). */
  private static String escapeWildcardChars(String val) {
    // Example: "a*b?" becomes "a\*b\?", and the backslashes make Elasticsearch treat both
    // characters literally.
    return val.replace("*", "\\*").replace("?", "\\?");
  }

  private static boolean isNull(TypedValue tv) {
    // An empty string counts as null, so it is rejected or mapped to IS_NULL wherever isNull is
    // used.
    return tv == null || tv.getValue() == null || "".equals(tv.getValue());
  }

  private static String filterByWrongTypeMsg(Datatype expected, Datatype actual) {
    // expected is always the field's type and actual the value's type, both rendered through
    // Datatypes.asString.
    return "filter value has wrong type [expected=" + Datatypes.asString(expected) + ", actual=" + Datatypes.asString(actual) + "]";
  }
}
