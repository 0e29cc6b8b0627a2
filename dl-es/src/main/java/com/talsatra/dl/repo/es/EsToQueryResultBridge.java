/*
 * Turns an Elasticsearch SearchResponse into a QueryResult of TypedValues for a CdtQuery. convert
 * returns an empty result when nothing matched, then takes one of three paths. A grouping query
 * reads the single top-level terms or date-histogram aggregation and pages its buckets in memory.
 * A projection query builds a dictionary per hit from selected source fields. Any other query
 * converts each hit's whole source JSON into the requested datatype. buildProjectionFieldsMap
 * gives the first two paths each column's key, result type and dictionary key, and getHighlights
 * attaches per-hit fragments when the query searches. When the metadata marks the version as
 * generated, the hit's version replaces the stored one.
 */
package com.talsatra.dl.repo.es;

import com.talsatra.dl.cdt.Datatypes;
import com.talsatra.dl.cdt.DefaultPrimitivesConverter;
import com.talsatra.dl.query.AggregationColumn;
import com.talsatra.dl.query.Column;
import com.talsatra.dl.query.PagingInfo;
import com.talsatra.dl.query.Projection;
import com.talsatra.dl.query.cdt.CdtQuery;
import com.talsatra.dl.repo.PersistenceMetadata;
import com.talsatra.dl.repo.QueryResult;
import com.talsatra.dl.repo.cdt.CdtPersistenceMetadataProviderBase;
import com.talsatra.dl.repo.cdt.CdtQueryRequest;
import com.appiancorp.suiteapi.type.Datatype;
import com.appiancorp.suiteapi.type.NamedTypedValue;
import com.appiancorp.suiteapi.type.TypedValue;
import com.appiancorp.type.TalsatraTypeLong;
import com.appiancorp.type.ExtendedDataTypeProvider;
import com.appiancorp.type.json.JsonContext;
import com.appiancorp.type.json.JsonConverter;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;

import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.common.text.Text;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.SearchHits;
import org.elasticsearch.search.aggregations.Aggregation;
import org.elasticsearch.search.aggregations.bucket.histogram.Histogram;
import org.elasticsearch.search.aggregations.bucket.terms.Terms;
import org.elasticsearch.search.fetch.subphase.highlight.HighlightField;

/**
 * Converts result from {@link SearchResponse} into {@link QueryResult}.
 */
public class EsToQueryResultBridge {

  private static final Logger LOG = Logger.getLogger(EsToQueryResultBridge.class);

  private EsToQueryResultBridge() {
    // utility class
  }

  public static QueryResult<TypedValue> convert(ExtendedDataTypeProvider dtProvider,
                                                CdtPersistenceMetadataProviderBase metadataProvider,
                                                CdtQueryRequest request,
                                                SearchResponse response) {
    CdtQuery query = request.getQuery();

    SearchHits hits = response.getHits();
    // With zero total hits even a grouping query returns an empty result, without reading its
    // aggregations.
    if (hits.getTotalHits().value == 0L) {
      return new QueryResult<>(0L, ImmutableList.of(), ImmutableList.of());
    }

    if (query.isGrouping()) {
      return queryResultForAggregations(dtProvider, request, response);
    } else if (query.isProjection()) {
      return queryResultForProjections(dtProvider, metadataProvider, request, response);
    } else {
      return queryResultForNonProjections(dtProvider, metadataProvider, request, response);
    }
  }

  /**
   * Paging is applied to the buckets in memory, and the total is the bucket count, not the hit
   * count. For example, start 10, batch size 5 and 23 buckets give a total of 23 and buckets 10 to
   * 14. A batch size of zero or less means no limit.
   */
  private static QueryResult<TypedValue> queryResultForAggregations(ExtendedDataTypeProvider dtProvider,
      CdtQueryRequest request, SearchResponse response) {
    final CdtQuery query = request.getQuery();
    final PagingInfo pagingInfo = query.getPagingInfo();
    final int start = pagingInfo.getStartIndex();
    final int limit = pagingInfo.getBatchSize() > 0 ? pagingInfo.getBatchSize() : Integer.MAX_VALUE;
    final Map<String, ProjectionField> projectionFields = buildProjectionFieldsMap(request, dtProvider);

    // Guava's getOnlyElement throws unless there is exactly one top-level aggregation. Its name
    // must also be a key of projectionFields, because the bucket extractors look it up there.
    Aggregation aggregations = Iterables.getOnlyElement(response.getAggregations().asMap().values());
    ImmutableList.Builder<TypedValue> resultsBuilder = ImmutableList.builder();
    int totalCount;

    if (aggregations instanceof Terms) {
      Terms terms = (Terms) aggregations;
      totalCount = terms.getBuckets().size();

      terms.getBuckets().stream()
          .skip(start)
          .limit(limit)
          .map(bucket -> extractTvFromTermsBucket(projectionFields, terms.getName(), bucket))
          .forEach(resultsBuilder::add);

    } else  if (aggregations instanceof Histogram) {
      Histogram histogram = (Histogram) aggregations;
      totalCount = histogram.getBuckets().size();

      histogram.getBuckets().stream()
          .skip(start)
          .limit(limit)
          .map(bucket -> extractTvFromDateHistogramBucket(projectionFields, histogram.getName(), bucket))
          .forEach(resultsBuilder::add);

    } else {
      throw new UnsupportedOperationException("Unknown top-level aggregation: " + aggregations);
    }

    ImmutableList<TypedValue> results = resultsBuilder.build();
    return new QueryResult<>(totalCount, results, getHighlights(request, response));
  }

  /**
   * Extract the cdt values from a grouping by field.
   * Leaves the remaining columns' count & aggregations to ES and does not post-process them.
   */
  private static TypedValue extractTvFromTermsBucket(final Map<String, ProjectionField> projectionFields,
                                                     final String aggregationName,
                                                     final Terms.Bucket bucket) {
    // The grouping column's type id decides how EsTermsBucketKeyConverter reads the raw bucket
    // key.
    Long type = projectionFields.get(aggregationName).typeId;
    TypedValue bucketKeyTv = EsTermsBucketKeyConverter.INSTANCE.convert(type, bucket.getKey());
    Map<String, Aggregation> aggregationMap = bucket.getAggregations().asMap();
    return extractTvFromAggregations(projectionFields, aggregationMap, aggregationName, bucketKeyTv);
  }

  /**
   * Extract the cdt values from a grouping by date aggregation.
   * Leaves the remaining columns' count & aggregations to ES and does not post-process them.
   */
  private static TypedValue extractTvFromDateHistogramBucket(final Map<String, ProjectionField> projectionFields,
                                                             final String aggregationName,
                                                             final Histogram.Bucket bucket) {

    final Long type = projectionFields.get(aggregationName).typeId;
    // Histogram keys are cast to ZonedDateTime, and only their instant is kept. The value becomes
    // epoch milliseconds, so the zone does not change the result.
    ZonedDateTime keyAsDateTime = (ZonedDateTime) bucket.getKey();
    Object value;
    if (TalsatraTypeLong.DATE.equals(type)) {
      value = new Date(keyAsDateTime.toInstant().toEpochMilli());
    } else if (TalsatraTypeLong.TIME.equals(type)) {
      value = new Time(keyAsDateTime.toInstant().toEpochMilli());
    } else if (TalsatraTypeLong.TIMESTAMP.equals(type)) {
      value = new Timestamp(keyAsDateTime.toInstant().toEpochMilli());
    } else {
      throw new UnsupportedOperationException("Unknown date aggregation: " + type);
    }

    TypedValue bucketKeyTv = new TypedValue(type, value);
    Map<String, Aggregation> aggregationMap = bucket.getAggregations().asMap();
    return extractTvFromAggregations(projectionFields, aggregationMap, aggregationName, bucketKeyTv);
  }

  /**
   * Makes a {@link TypedValue} anonymous type by extracting all the aggregation fields and the grouping field.
   * Leaves the remaining columns' count & aggregations to ES and does not post-process them.
   * @param projectionFields the projection fields
   * @param aggregationMap the results from ES's aggregation for each projection field
   * @param aggregationField the aggregation field
   * @param bucketKeyTv the typed value representing the aggregation field
   * @return a {@link TypedValue} with instance type of {@link TalsatraTypeLong#DICTIONARY}
   */
  private static TypedValue extractTvFromAggregations(final Map<String, ProjectionField> projectionFields,
                                                      final Map<String, Aggregation> aggregationMap,
                                                      final String aggregationField,
                                                      final TypedValue bucketKeyTv) {
    if (LOG.isDebugEnabled()) {
      LOG.debug("Hit :" + aggregationMap);
    }

    // Maps.transformValues gives a lazy view, so AggregationValueExtractor runs on a
    // sub-aggregation only when its field is looked up below.
    Map<String, Object> fieldToEsValueMap = Maps.transformValues(aggregationMap, new AggregationValueExtractor());

    ImmutableMap.Builder<TypedValue, TypedValue> tvMapBuilder = ImmutableMap.builder();
    for (Map.Entry<String, ProjectionField> entry : projectionFields.entrySet()) {
      final TypedValue tv;
      ProjectionField pf = entry.getValue();
      // The grouping column takes the already converted bucket key. Every other column reads the
      // sub-aggregation named by its key (alias or property name). A missing one hands null to the
      // converter.
      if (Objects.equal(pf.field, aggregationField)) {
        tv = bucketKeyTv;
      } else {
        tv = DefaultPrimitivesConverter.INSTANCE.convert(pf.typeId, fieldToEsValueMap.get(pf.field));
      }

      // tvKey is built from the field, which is unique in projectionFields, so the builder meets
      // no duplicate keys.
      tvMapBuilder.put(pf.tvKey, tv);
    }

    ImmutableMap<TypedValue, TypedValue> tvMap = tvMapBuilder.build();
    if (LOG.isDebugEnabled()) {
      LOG.debug("Transformed Hit: " + tvMap);
    }
    return new TypedValue(TalsatraTypeLong.DICTIONARY, tvMap);
  }

  private static QueryResult<TypedValue> queryResultForProjections(ExtendedDataTypeProvider dtProvider,
      CdtPersistenceMetadataProviderBase metadataProvider,
      CdtQueryRequest request,
      SearchResponse response) {
    SearchHits hits = response.getHits();
    Datatype from = request.getFrom();
    PersistenceMetadata metadata = metadataProvider.get(from);
    Map<String, ProjectionField> projectionFields = buildProjectionFieldsMap(request, dtProvider);
    // The hit's version replaces the stored property only when the entity is versioned and the
    // version is generated.
    boolean overwriteVersion = metadata.isVersioned() && metadata.isGeneratedVersion();
    String versionPropertyName = metadata.getVersionPropertyName();

    ImmutableList.Builder<TypedValue> resultsBuilder = ImmutableList.builder();
    for (SearchHit hit : hits) {
      TypedValue value = extractTvFromProjections(projectionFields, hit, overwriteVersion, versionPropertyName);
      resultsBuilder.add(value);
    }

    // The total is the response's total hit count, which can exceed the number of hits returned in
    // this page.
    long totalHits = hits.getTotalHits().value;
    ImmutableList<TypedValue> results = resultsBuilder.build();
    return new QueryResult<>(totalHits, results, getHighlights(request, response));
  }

  private static TypedValue extractTvFromProjections(Map<String, ProjectionField> projectionFields,
      SearchHit hit,
      boolean overwriteVersion,
      String versionPropertyName) {
    if (LOG.isDebugEnabled()) {
      LOG.debug("Hit: " + hit.getSourceAsString());
    }
    ImmutableMap.Builder<TypedValue, TypedValue> tvMapBuilder = ImmutableMap.builder();
    for (Map.Entry<String, ProjectionField> entry : projectionFields.entrySet()) {
      String field = entry.getKey();
      final Object valueFromEs;
      // For a generated version, the value comes from the hit's version and not from the source
      // document.
      if (overwriteVersion && Objects.equal(versionPropertyName, field)) {
        valueFromEs = hit.getVersion();
      } else {
        try {
          valueFromEs = extractValueFromEsJSON(hit.getSourceAsMap(), field);
        } catch (FieldNotFoundException e) {
          // A field that is absent or null in the source is left out of this hit's dictionary, not
          // mapped to null.
          continue;
        }
      }

      ProjectionField pf = entry.getValue();
      tvMapBuilder.put(pf.tvKey, DefaultPrimitivesConverter.INSTANCE.convert(pf.typeId, valueFromEs));
    }

    ImmutableMap<TypedValue, TypedValue> tvMap = tvMapBuilder.build();
    if (LOG.isDebugEnabled()) {
      LOG.debug("Transformed Hit: " + tvMap);
    }

    return new TypedValue(TalsatraTypeLong.DICTIONARY, tvMap);
  }

  /**
   * Extracts the value for a field from the JSON structure returned by ES. 
   * @param esJSON the map returned by ES
   * @param field the field to be extracted, with nested fields separated by "."
   * @return the data for <code>field</code>.
   */
  private static Object extractValueFromEsJSON(Map<String, Object> esJSON,
                                                      String field) throws FieldNotFoundException {
    // A limit of 2 keeps the remaining path whole. For example, "a.b.c" splits into "a" and "b.c",
    // and "b.c" is resolved by recursion into the value under "a".
    final String[] fields = field.split("\\.", 2);
    Preconditions.checkNotNull(esJSON, "esJSON");
    Object value = esJSON.get(fields[0]);

    // A null value is treated the same as an absent key.
    if (!esJSON.containsKey(fields[0])
        || value == null) {
      throw new FieldNotFoundException();
    } else if (fields.length == 1) {
      return value;
    } else if (value instanceof Map) {
      Map<String, Object> nestedMap = (Map<String, Object>)value;
      return extractValueFromEsJSON(nestedMap, fields[1]);
    } else if (value instanceof List && ((List)value).stream().allMatch(Map.class::isInstance)) {
      List<Map<String, Object>> nestedListOfMap = (List<Map<String, Object>>)value;
      return nestedListOfMap.stream().map(nestedMap -> {
        try {
          return extractValueFromEsJSON(nestedMap, fields[1]);
        } catch (FieldNotFoundException ignore) {
          throw new IllegalStateException("Cannot extract value for field [" + fields[1] + "] from ES result."
              + " ES result (" + nestedMap.getClass().getName() + "): " + nestedMap);
        }
      }).collect(Collectors.toList());
    } else {
      // A scalar value with path segments still left cannot be descended into.
      throw new IllegalStateException("Cannot extract value for field [" + field + "] from ES result."
          + " ES result (" + value.getClass().getName() + "): " + value);
    }
  }

  /**
   * Thrown only by extractValueFromEsJSON to signal a missing field, and caught in
   * extractTvFromProjections to skip that column.
   */
  @SuppressWarnings("serial")
  private static class FieldNotFoundException extends Exception {
    @Override //disable tracking the stack since we generate this exception as part of normal flow
    public synchronized Throwable fillInStackTrace() {
      return this;
    }
  }

  private static QueryResult<TypedValue> queryResultForNonProjections(ExtendedDataTypeProvider dtProvider,
      CdtPersistenceMetadataProviderBase metadataProvider,
      CdtQueryRequest request,
      SearchResponse response) {
    SearchHits hits = response.getHits();
    Datatype from = request.getFrom();
    PersistenceMetadata md = metadataProvider.get(from);
    // As in the projection path, the version is overwritten only when it is both versioned and
    // generated.
    boolean overwriteVersionField = md.isVersioned() && md.isGeneratedVersion();

    JsonContext jsonContext = new JsonContext(dtProvider).noTimeRounding();
    ImmutableList.Builder<TypedValue> resultsBuilder = ImmutableList.builder();
    for (SearchHit hit : hits) {
      if (LOG.isDebugEnabled()) {
        LOG.debug("Hit: " + hit.getSourceAsString());
      }
      // The whole source map is converted into the request's datatype rather than a dictionary of
      // selected columns.
      TypedValue tv = fromJsonMap(from, hit.getSourceAsMap(), jsonContext);
      if (overwriteVersionField) {
        // The version is set after conversion so that it replaces whatever the source document
        // held.
        metadataProvider.setVersionInCdt(from, tv, hit.getVersion());
      }
      if (LOG.isDebugEnabled()) {
        LOG.debug("Transformed Hit: " + tv);
      }

      resultsBuilder.add(tv);
    }

    long totalHits = hits.getTotalHits().value;
    ImmutableList<TypedValue> results = resultsBuilder.build();
    return new QueryResult<>(totalHits, results, getHighlights(request, response));
  }

  /**
   * Gives one list per hit, in hit order, or an empty list overall when the query has no search. A
   * hit without highlights gets an empty list, which keeps the positions lined up with the hits.
   */
  private static ImmutableList<ImmutableList<String>> getHighlights(CdtQueryRequest request, SearchResponse response) {
    CdtQuery query = request.getQuery();
    if (!query.hasSearch()) {
      return ImmutableList.of();
    }
    ImmutableList.Builder<ImmutableList<String>> highlightsForHits = ImmutableList.builder();
    SearchHits hits = response.getHits();
    for (SearchHit hit : hits) {
      Map<String, HighlightField> highlightFields = hit.getHighlightFields();
      if (highlightFields.isEmpty()) {
        highlightsForHits.add(ImmutableList.of());
        continue;
      }
      // Only the first highlighted field, in the map's iteration order, contributes fragments; any
      // others are ignored.
      HighlightField highlightField = highlightFields.values().iterator().next();
      Text[] fragments = highlightField.getFragments();
      if (fragments == null || fragments.length == 0) {
        highlightsForHits.add(ImmutableList.of());
        continue;
      }
      ImmutableList.Builder<String> highlightsForHit = ImmutableList.builder();
      for (Text fragment : fragments) {
        String highlight = fragment.string();
        // Fragments whose text is null are dropped, so a hit's list can be shorter than its
        // fragment array.
        if (highlight != null) {
          highlightsForHit.add(highlight);
        }
      }
      highlightsForHits.add(highlightsForHit.build());
    }

    return highlightsForHits.build();
  }

  /**
   * Maps each visible column to a ProjectionField, keyed by the field name that the result
   * dictionaries use. A non-grouping aggregation column is keyed by its alias, or by the property
   * name when the alias is null or empty. Its type is the aggregation's result type when one is
   * known, and the property's instance type otherwise. Grouping and plain columns use the
   * property's name and type id. Two columns with the same key make build throw.
   */
  private static Map<String, ProjectionField> buildProjectionFieldsMap(CdtQueryRequest request,
      ExtendedDataTypeProvider dtProvider) {
    final ImmutableMap.Builder<String, ProjectionField> b = ImmutableMap.builder();
    final Projection<Column> projection = request.getQuery().getProjection();
    for (Column c : projection.getColumns()) {
      if (!c.isVisible()) {
        continue;
      }
      NamedTypedValue property = Datatypes.getNestedProperty(request.getFrom(), c.getField(), dtProvider);
      final ProjectionField pf;
      if (c instanceof AggregationColumn && !((AggregationColumn)c).isGrouping()) {
        AggregationColumn ac = (AggregationColumn)c;
        // Guava's emptyToNull treats an empty alias like a missing one; for example, alias ""
        // falls back to the property's name.
        String key = Optional.ofNullable(Strings.emptyToNull(c.getAlias())).orElseGet(property::getName);
        Optional<Long> aggregationResultType = AggregationToAbstractAggregationBuilder.aggregationResultType(ac.getFunction());
        pf = new ProjectionField(key, aggregationResultType.orElseGet(property::getInstanceType));
      }

      else {
        // Grouping columns land here too, so a grouping column's key is the property name. For
        // terms buckets, that key must equal the aggregation name.
        pf = new ProjectionField(property);
      }

      b.put(pf.field, pf);
    }
    return b.build();
  }

  /**
   * Adds a "#t" entry holding the datatype's qualified name into the hit's source map itself
   * before handing the map to JsonConverter.
   */
  private static TypedValue fromJsonMap(Datatype dt, Map<String, Object> json, JsonContext jsonContext) {
    // TODO consider getting the original type by resolving the QName
    json.put("#t", dt.getQualifiedName().toString());
    return JsonConverter.fromJsonObject(json, jsonContext);
  }

  /**
   * Holds one result column. field is the lookup key in hits and aggregations, typeId is the type
   * the value is converted to, and tvKey is field wrapped as a STRING TypedValue for use as the
   * dictionary key. A null field or type id throws NullPointerException on construction.
   */
  private static final class ProjectionField {
    final String field;
    final Long typeId;
    final TypedValue tvKey;

    ProjectionField(String field, Long typeId) {
      this.field = Preconditions.checkNotNull(field);
      this.typeId = Preconditions.checkNotNull(typeId);
      this.tvKey = new TypedValue(TalsatraTypeLong.STRING, field);
    }

    ProjectionField(NamedTypedValue property) {
      this(property.getName(), property.getTypeRef().getId());
    }
  }
}
