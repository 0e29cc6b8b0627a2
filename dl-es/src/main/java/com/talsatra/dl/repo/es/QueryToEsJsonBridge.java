/*
 * Translates data-layer query requests into Elasticsearch search and delete-by-query requests
 * against one index. convertToSearchRequest validates options, rewrites the query with NOT
 * expressions pushed down, and turns its criteria into a query builder through
 * CriteriaToQueryBuilder and FilterToQueryBuilder. It then adds the timeout, projection
 * (aggregations or fetched source fields), highlighting, paging and sorting. One delete path uses
 * criteria, and the other matches type keys on the "_t" field. The validation helpers report
 * unsupported input by throwing the exception built by unsupportedQuery, which embeds the request.
 */
package com.talsatra.dl.repo.es;

import static com.google.common.base.Preconditions.checkNotNull;

import com.talsatra.dl.cdt.Datatypes;
import com.talsatra.dl.cdt.TypedValuePrimitivesConverter;
import com.talsatra.dl.query.Aggregation;
import com.talsatra.dl.query.Column;
import com.talsatra.dl.query.PagingInfo;
import com.talsatra.dl.query.QueryOptions;
import com.talsatra.dl.query.Search;
import com.talsatra.dl.query.Selection;
import com.talsatra.dl.query.SortInfo;
import com.talsatra.dl.query.cdt.CdtCriteria;
import com.talsatra.dl.query.cdt.CdtQuery;
import com.talsatra.dl.repo.PersistenceMetadata;
import com.talsatra.dl.repo.cdt.CdtPersistenceMetadataProvider;
import com.talsatra.dl.repo.cdt.CdtQueryRequest;
import com.talsatra.dl.repo.es.schema.SchemaGenerator;
import com.appiancorp.suiteapi.type.Datatype;
import com.appiancorp.suiteapi.type.NamedTypedValue;
import com.appiancorp.suiteapi.type.TypedValue;
import com.appiancorp.type.ExtendedDataTypeProvider;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.apache.log4j.Logger;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchType;
import org.elasticsearch.action.support.ActiveShardCount;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.core.TimeValue;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.reindex.DeleteByQueryRequest;
import org.elasticsearch.search.aggregations.AbstractAggregationBuilder;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.search.fetch.subphase.highlight.HighlightBuilder;
import org.elasticsearch.search.sort.FieldSortBuilder;
import org.elasticsearch.search.sort.ScoreSortBuilder;
import org.elasticsearch.search.sort.SortBuilders;
import org.elasticsearch.search.sort.SortOrder;

/**
 * Converts a query into ES query json.
 */
class QueryToEsJsonBridge {
  private static final Logger LOG = Logger.getLogger(QueryToEsJsonBridge.class);

  /**
   * Every search request built here uses this search type.
   */
  static final SearchType SEARCH_TYPE = SearchType.QUERY_THEN_FETCH;

  /**
   * These message texts are public and appear at the start of the details in unsupported-query
   * exceptions.
   */
  public static final String ERROR_MSG_ALIASES_NOT_SUPPORTED =
      "Column aliases are not supported";
  public static final String ERROR_MSG_AGGREGATION_NESTED_FIELD_NOT_SUPPORTED =
      "Dot notation not supported in aggregations";
  public static final String ERROR_MSG_PROJECTION_FIELD_TYPE_NOT_SUPPORTED =
      "Projection field must be one of the json core types";

  /**
   * A threshold of exactly 40000 passes validateQueryOptions, while 40001 is rejected.
   */
  public static final int ES_CARDINALITY_PRECISION_THRESHOLD_MAX = 40000;

  private final String indexKey;
  private final ExtendedDataTypeProvider dtProvider;
  private final CdtPersistenceMetadataProvider persistenceMdProvider;
  private final CriteriaToQueryBuilder queryBuilder;

  /**
   * The client is used only by the criteria converter and is not kept as a field.
   */
  public QueryToEsJsonBridge(
      RestHighLevelClient client,
      String indexKey,
      ExtendedDataTypeProvider dtProvider,
      CdtPersistenceMetadataProvider persistenceMdProvider) {

    this.indexKey = checkNotNull(indexKey);
    this.dtProvider = checkNotNull(dtProvider);
    this.persistenceMdProvider = checkNotNull(persistenceMdProvider);
    this.queryBuilder = new CriteriaToQueryBuilder(
        client,
        indexKey,
        new FilterToQueryBuilder(dtProvider, persistenceMdProvider)
    );
  }

  /**
   * Converts a query request into a search request.
   *
   * @param request The request.
   * @return The search request.
   */
  @SuppressWarnings("deprecation")
  public SearchRequest convertToSearchRequest(CdtQueryRequest request) {
    if (LOG.isDebugEnabled()) {
      LOG.debug("Query: " + request.getQuery());
    }

    // Validation runs on the request as received, before any rewriting.
    validateQueryOptions(request);

    // The rewritten query replaces the request's query below, so every later step sees the form
    // with NOT expressions pushed down.
    CdtQuery convertedQuery = CdtQuery.builder(request.getQuery())
        .pushDownNotExpressions()
        .build();

    if (LOG.isDebugEnabled() && !convertedQuery.equals(request.getQuery())) {
      LOG.debug("Transformed Query: " + convertedQuery);
    }

    request = CdtQueryRequest.request(request)
        .query(convertedQuery)
        .build();

    SearchRequest searchRequest = new SearchRequest(indexKey)
        .searchType(SEARCH_TYPE);

    // Exact totals are requested even when the count exceeds Elasticsearch's default tracking
    // limit.
    SearchSourceBuilder sourceBuilder = new SearchSourceBuilder()
        // Passing in true = return exact query counts to client, which may be inefficient
        .trackTotalHits(true);

    QueryOptions options = request.getQuery().getOptions();
    if (options.isTimeoutEnabled()) {
      // The query's timeout is given in milliseconds, and TimeValue's single-argument constructor
      // also takes milliseconds.
      sourceBuilder.timeout(new TimeValue(options.getTimeoutMs()));
    }

    if (request.getQuery().isProjection()) {
      setProjection(sourceBuilder, request);
    }

    CdtCriteria criteria = request.getQuery().getCriteria();
    // Metadata and criteria both refer to the request's from type, which the converter needs to
    // resolve fields.
    PersistenceMetadata md = this.persistenceMdProvider.get(request.getFrom());
    QueryBuilder qb = this.queryBuilder.convert(request.getFrom(), md, criteria);
    sourceBuilder.query(qb);

    Optional<Search<TypedValue>> searchOptional = request.getQuery().getSearch();



    if (searchOptional.isPresent()) {
      @SuppressWarnings("rawtypes")
      Search s = searchOptional.get();
      // The highlight field is the schema key of the searched field, with the requested snippet
      // length. Tags are overridden only when non-empty, otherwise Elasticsearch's default tags
      // apply.
      if (s.isHighlightResults()) {
        HighlightBuilder hb = new HighlightBuilder();
        hb.field(SchemaGenerator.getFieldKey(request.getFrom(), s.getField()), s.getSnippetLength());
        String startTag = s.getStartTag();
        if (!Strings.isNullOrEmpty(startTag)) {
          hb.preTags(startTag);
        }
        String endTag = s.getEndTag();
        if (!Strings.isNullOrEmpty(endTag)) {
          hb.postTags(endTag);
        }
        sourceBuilder.highlighter(hb);
      }
    }

    // setPaging skips grouping queries, so the size of 0 set for aggregations is not overwritten.
    setPaging(sourceBuilder, request);

    searchRequest.source(sourceBuilder);

    return searchRequest;
  }

  private void validateQueryOptions(CdtQueryRequest request) {
    if (request.getQuery().getOptions().getCardinalityPrecisionThreshold() > ES_CARDINALITY_PRECISION_THRESHOLD_MAX) {
      throw unsupportedQuery(request, "Elasticsearch does not support cardinality precision thresholds above " + ES_CARDINALITY_PRECISION_THRESHOLD_MAX);
    }
  }


  /**
   * Generates a query to delete by query request for the given target data type and criteria.
   *
   * @param targetDt The target data type.
   * @param criteria The criteria.
   * @return The delete by query request.
   */
  public DeleteByQueryRequest convertToDeleteByQueryRequest(
      Datatype targetDt,
      CdtCriteria criteria) {

    // Unlike the type-based overload, this one narrows the delete with the datatype's own
    // criteria.
    PersistenceMetadata md = this.persistenceMdProvider.get(targetDt);
    DeleteByQueryRequest deleteByQueryRequest = new DeleteByQueryRequest(indexKey)
        .setWaitForActiveShards(ActiveShardCount.DEFAULT)
        .setAbortOnVersionConflict(false);
    QueryBuilder qb = this.queryBuilder.convert(targetDt, md, criteria);
    deleteByQueryRequest.setQuery(qb);

    return deleteByQueryRequest;
  }

  /**
   * Generates a query to delete by query request for the given target data types.
   *
   * @param targetDts The target data types.
   * @return The delete by query request.
   */
  public DeleteByQueryRequest convertToDeleteByQueryRequest(Set<Datatype> targetDts) {
    // Each datatype is mapped to its type key, and the terms filter on "_t" matches documents of
    // any listed type.
    String[] typeKeys = targetDts.stream()
        .map(SchemaGenerator::getTypeKey)
        .toArray(String[]::new);
    DeleteByQueryRequest deleteByQueryRequest = new DeleteByQueryRequest(indexKey)
        .setWaitForActiveShards(ActiveShardCount.DEFAULT)
        .setAbortOnVersionConflict(false);
    QueryBuilder query = QueryBuilders.boolQuery().filter(QueryBuilders.termsQuery("_t", typeKeys));
    deleteByQueryRequest.setQuery(query);
    return deleteByQueryRequest;
  }

  private void setProjection(SearchSourceBuilder b, CdtQueryRequest request) {
    CdtQuery query = request.getQuery();
    if (query.isGrouping()) {
      Aggregation aggregation = (Aggregation) query.getProjection();
      // Grouping turns the projection into aggregation builders, and size 0 below returns only
      // aggregation results, with no hits.
      List<? extends AbstractAggregationBuilder> results = new AggregationToAbstractAggregationBuilder(request).convert(aggregation, dtProvider);
      for (AbstractAggregationBuilder result : results) {
        b.aggregation(result);
      }
      b.size(0);
    } else {
      Datatype dt = request.getFrom();
      // Only visible columns are fetched. Each is validated as a primitive-typed field without an
      // alias, then mapped to its schema field key.
      String[] includes = ((Selection) query.getProjection()).getColumns().stream()
          .filter(Column::isVisible)
          .map(column -> {
            validateProjectionColumn(column, request, TypedValuePrimitivesConverter.TYPES, dtProvider);
            return SchemaGenerator.getFieldKey(dt, column.getField());
          }).toArray(String[]::new);
      // Passing null excludes means only the include list restricts the returned source.
      b.fetchSource(includes, null);
    }
  }

  private static void validateProjectionColumn(Column c, CdtQueryRequest request, Set<Long> validTypes, ExtendedDataTypeProvider dtProvider) {
    validateNoAlias(c, request);
    validateNameAndTypes(request, c.getField(), ERROR_MSG_PROJECTION_FIELD_TYPE_NOT_SUPPORTED, validTypes, dtProvider);
  }

  static void validateNoAlias(Column c, CdtQueryRequest request) {
    // An alias identical to its field is allowed: field "name" with alias "name" passes, alias "n"
    // throws, and a null or empty alias passes.
    if (!Strings.isNullOrEmpty(c.getAlias()) && c.getAlias().equals(c.getField())) {
      return;
    }

    if (!Strings.isNullOrEmpty(c.getAlias())) {
      throw unsupportedQuery(request, ERROR_MSG_ALIASES_NOT_SUPPORTED + " [column=" + c + "]");
    }
  }

  static void validateNameAndTypes(
      CdtQueryRequest request,
      String field,
      String message,
      Set<Long> validTypes,
      ExtendedDataTypeProvider dtProvider) {

    // The property is resolved even when no type restriction applies.
    NamedTypedValue prop = Datatypes.getNestedProperty(request.getFrom(), field, dtProvider);
    // A null or empty validTypes set means any field type is accepted.
    if (validTypes != null && !validTypes.isEmpty()) {
      long instanceType = checkNotNull(prop.getInstanceType());
      if (!validTypes.contains(instanceType)) {
        throw unsupportedQuery(request, message + " [field=" + field + ", fieldType=" + prop.getInstanceType() + ", validTypes=" + Iterables.toString(validTypes) + "]");
      }
    }
  }

  static void validateNotNestedField(Column c, CdtQueryRequest request) {
    String field = c.getField();

    // A plain field such as "city" passes, while "address.city" is rejected.
    if (!field.contains(".")) {
      return;
    }

    throw unsupportedQuery(request, ERROR_MSG_AGGREGATION_NESTED_FIELD_NOT_SUPPORTED + " [field=" + field + "]");
  }

  private void setPaging(SearchSourceBuilder b, CdtQueryRequest request) {
    if (request.getQuery().isGrouping()) {
      return;
    }

    PagingInfo pagingInfo = request.getQuery().getPagingInfo();
    // With startIndex 20 and batchSize 10 the search uses from 20 and size 10. With batchSize -1
    // only from is set, so Elasticsearch's default size applies.
    b.from(pagingInfo.getStartIndex());
    // negative batch sizes are allowed in the API
    if (pagingInfo.getBatchSize() >= 0) {
      b.size(pagingInfo.getBatchSize());
    }
    setSort(b, request.getFrom(), pagingInfo.getSort());
  }

  private void setSort(SearchSourceBuilder b, Datatype target, List<SortInfo> sortInfos) {
    // With no sort entries, the search keeps Elasticsearch's default order.
    if (sortInfos ==null || sortInfos.isEmpty()) {
      return;
    }
    NamedTypedValue idProperty = this.persistenceMdProvider.getIdProperty(target);
    // Sorts are added in list order, so earlier entries take precedence.
    for (SortInfo sortInfo : sortInfos) {
      // A relevance sort orders by score and ignores the entry's field.
      if (sortInfo.isSortByRelevance()) {
        ScoreSortBuilder builder = SortBuilders.scoreSort();
        builder.order(sortInfo.isAscending() ? SortOrder.ASC : SortOrder.DESC);
        b.sort(builder);
      } else {
        // Sorting by the id property is done on the _id field
        String sortField = sortInfo.getField();
        // A sort on the datatype's id property is matched by name; getIdProperty may return null,
        // in which case no mapping happens.
        if (idProperty != null && idProperty.getName().equals(sortField)) {
          sortField = "_id";
        }

        FieldSortBuilder sb = SortBuilders.fieldSort(sortField);
        sb.order(sortInfo.isAscending() ? SortOrder.ASC : SortOrder.DESC);
        // missing values sort first
        sb.missing("_first");
        b.sort(sb);
      }
    }
  }

  /**
   * Returned rather than thrown, so callers write "throw unsupportedQuery(...)". The message ends
   * with the request's string form.
   */
  static UnsupportedOperationException unsupportedQuery(CdtQueryRequest request, String details) {
    String msg = "Query not supported. Details: " + details + ". [request=" + request + "]";
    return new UnsupportedOperationException(msg);
  }

}
