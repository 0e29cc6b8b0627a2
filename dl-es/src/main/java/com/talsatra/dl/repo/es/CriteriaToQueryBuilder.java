/*
 * Turns a tree of criteria (filters, full-text searches and AND/OR/NOT expressions) into one
 * Elasticsearch bool query limited to documents of a single datatype. convert first rejects a
 * non-root OR that holds nested-field filters, then convertCriteria works on each node by its
 * kind: filters go to the injected FilterToQueryBuilder, searches are tokenized with the target
 * field's analyzer through IndexManager.analyze, and logical expressions recurse. Inside an
 * expression, filters are gathered by field path and regrouped through an EsQueryNode tree, so
 * conditions under the same dotted prefix share one nested query. An EsQueryContext passed down
 * the recursion decides whether clauses land in scoring must/should positions or in non-scoring
 * filter positions.
 */
package com.talsatra.dl.repo.es;

import static com.talsatra.dl.query.Query.hasSearch;
import static com.talsatra.dl.repo.es.EsJsonConstants.TALSATRA_TYPE;
import static com.talsatra.dl.repo.es.schema.SchemaGenerator.getFieldKey;
import static com.talsatra.dl.repo.es.schema.SchemaGenerator.getTypeKey;
import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.collect.Lists.newArrayList;
import static org.elasticsearch.index.query.QueryBuilders.boolQuery;
import static org.elasticsearch.index.query.QueryBuilders.matchAllQuery;
import static org.elasticsearch.index.query.QueryBuilders.matchPhrasePrefixQuery;
import static org.elasticsearch.index.query.QueryBuilders.matchPhraseQuery;
import static org.elasticsearch.index.query.QueryBuilders.nestedQuery;

import com.talsatra.dl.cdt.Datatypes;
import com.talsatra.dl.query.LogicalOperator;
import com.talsatra.dl.query.cdt.CdtCriteria;
import com.talsatra.dl.query.cdt.CdtFilter;
import com.talsatra.dl.query.cdt.CdtLogicalExpression;
import com.talsatra.dl.query.cdt.CdtSearch;
import com.talsatra.dl.repo.PersistenceMetadata;
import com.appiancorp.suiteapi.type.Datatype;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Multimap;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import org.apache.log4j.Logger;
import org.apache.lucene.search.join.ScoreMode;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;

/**
 * Handles the conversion of {@link CdtCriteria} to Elasticsearch {@link QueryBuilder}.
 */
final class CriteriaToQueryBuilder {

  private static final Logger LOG = Logger.getLogger(CriteriaToQueryBuilder.class);
  /**
   * Matches a double-quoted run including its quotes; an escaped \" inside does not end the run.
   * Used to find phrases (group 1 is the inner text) and to strip them from the search text.
   */
  private static final String REGEX_QUOTED_WITH_QUOTES = "\"((?:\\\\\"|[^\"])+)\"";
  /**
   * Compiled form of the regex, used to pull out phrases; for the text foo "big cat" bar, group 1
   * yields big cat.
   */
  private static final Pattern PATTERN_QUOTED = Pattern.compile(REGEX_QUOTED_WITH_QUOTES);
  /**
   * Rejoins a phrase's analyzed tokens into one space-separated string for the phrase-prefix
   * query.
   */
  private static final Joiner JOIN_WITH_SPACE = Joiner.on(" ");

  /**
   * The client and index key are used only to run the index analyzer on search text;
   * filterConverter builds the query for each CdtFilter leaf.
   */
  private final RestHighLevelClient client;
  private final String indexKey;
  private final FilterToQueryBuilder filterConverter;

  /**
   * Indicates the current context of the query that's being converted.
   */
  private enum EsQueryContext {
    /**
     * The node being built sits in a scoring position, so filter queries must be wrapped in a bool
     * filter clause to keep them out of scoring.
     */
    QUERY,

    /**
     * The caller already places the result in a filter clause, so convertFilter returns the filter
     * query without another wrapper.
     */
    FILTER
  }

  /**
   * All three arguments are required; checkNotNull throws NullPointerException for a null.
   */
  CriteriaToQueryBuilder(RestHighLevelClient client, String indexKey, FilterToQueryBuilder filterConverter) {
    this.client = checkNotNull(client);
    this.indexKey = checkNotNull(indexKey);
    this.filterConverter = checkNotNull(filterConverter);
  }

  /**
   * Converts a {@link CdtCriteria} to an Elasticsearch {@link QueryBuilder}.
   *
   * @param fromDt the {@link Datatype} of the criteria
   * @param md the persistence metadata of the type
   * @param criteria the {@link CdtCriteria} to convert
   * @return the {@link QueryBuilder} value
   */
  public QueryBuilder convert(Datatype fromDt, PersistenceMetadata md, CdtCriteria criteria) {
    // The type filter limits hits to documents whose type key equals fromDt's; with null criteria
    // this alone is the query and matches every document of that type.
    BoolQueryBuilder result = boolQuery().filter(QueryBuilders.termQuery(TALSATRA_TYPE, getTypeKey(fromDt)));

    if (criteria != null) {
      // Throws UnsupportedOperationException before any conversion if an OR below the root has
      // nested-field filters.
      checkNoNestedFieldsWithinChildOr(fromDt, criteria);
      // The root is passed both as the current node and as the root, because NOT handling and
      // nested wrapping compare each node with the root by identity.
      result.must(convertCriteria(fromDt, md, EsQueryContext.QUERY, criteria, criteria));
    }

    if (LOG.isDebugEnabled()) {
      LOG.debug("ES search query: " + result);
    }
    return result;
  }

  /**
   * Builds the query for one CdtSearch; criteria is used only in error messages.
   */
  private QueryBuilder convertSearch(Datatype fromDt, PersistenceMetadata md, CdtCriteria criteria, CdtSearch cdtSearch) {
    final String targetField = cdtSearch.getField();

    // The text properties map a field name to its analyzer key, so a field missing from it cannot
    // be analyzed.
    if (!md.getTextProperties().containsKey(targetField)) {
      throw unsupportedCriteria(fromDt, criteria, "Cannot perform search, because the target field \"" + targetField + "\" was not defined as a text field in the schema.");
    }

    final String targetFieldAnalyzerKey = md.getTextProperties().get(targetField);

    @Nullable String ftsQuery = cdtSearch.getSearchQuery();
    // Trimming makes a whitespace-only search count as empty.
    ftsQuery = ftsQuery == null ? null : ftsQuery.trim();
    if (ftsQuery == null || ftsQuery.isEmpty()) {
      // No search, matches nothing.
      return boolQuery().mustNot(matchAllQuery());
    }

    // Only the whole trimmed text equal to * matches everything; a * among other words goes
    // through normal analysis.
    if (ftsQuery.equals("*")) {
      LOG.debug("Detected \"*\" search query.");
      return matchAllQuery();
    }

    final String esField = getFieldKey(fromDt, targetField);

    if (LOG.isDebugEnabled()) {
      LOG.debug("Search query target: " + fromDt.getQualifiedName() + "." + targetField);
      LOG.debug("Search query string: " + ftsQuery);
    }

    // Phrase clauses and token clauses are all added as must, so every one of them has to match.
    final BoolQueryBuilder esSearchQuery = boolQuery();

    //Handle phrase searches if we are told to
    if (cdtSearch.isParseQuotesAsPhraseQueries()) {
      phraseQuery(esSearchQuery, esField, ftsQuery, client, indexKey, targetFieldAnalyzerKey);

      // If every phrase analyzed to no tokens, nothing was added and the full text, quotes
      // included, goes on to token analysis.
      if (esSearchQuery.hasClauses()) { //Only if we processed phrase queries.
        //Strip the phrases off of the search query to continue processing a non-phrase query
        ftsQuery = ftsQuery.replaceAll(REGEX_QUOTED_WITH_QUOTES, " ").trim();
        if (LOG.isDebugEnabled()) {
          LOG.debug("Non phrase search query: " + ftsQuery);
        }
        // Example: the text "big cat" leaves an empty string after stripping, so only the phrase
        // clause is returned.
        if (ftsQuery.isEmpty()) {
          return esSearchQuery;
        }
      }
    }

    //Analyze the (tokenized) search query string using the analyzer associated with the
    //targeted field.
    List<String> tokens = IndexManager.analyze(client, indexKey, ftsQuery, targetFieldAnalyzerKey);
    if (LOG.isDebugEnabled()) {
      LOG.debug("Tokens: " + tokens);
    }
    // When the analyzer emits no tokens, any phrase clauses are returned alone; otherwise the
    // result matches no document.
    if (tokens.isEmpty()) {
      return esSearchQuery.hasClauses() ? esSearchQuery : boolQuery().mustNot(matchAllQuery());
    }

    // Each token becomes its own must clause; the search type picks the clause kind, and any
    // unlisted type throws.
    switch (cdtSearch.getSearchType()) {
    case term:
      termQuery(esSearchQuery, esField, tokens);
      break;
    case prefix:
      prefixQuery(esSearchQuery, esField, tokens);
      break;
    case contains:
      containsQuery(esSearchQuery, esField, tokens);
      break;
    case fuzzy:
      fuzzyQuery(esSearchQuery, esField, tokens);
      break;
    default:
      throw new IllegalStateException(cdtSearch.getSearchType().name());
    }

    return esSearchQuery;
  }

  /**
   * Adds one must clause per quoted run; for "red car" wheels, only red car is taken. The inner
   * text is analyzed and rejoined, and a phrase-prefix match lets its last token match as a
   * prefix. A phrase whose analysis yields no tokens adds nothing.
   */
  private static void phraseQuery(BoolQueryBuilder qb, String esTargetField, String searchQuery, RestHighLevelClient client, String indexKey, String targetFieldAnalyzerKey) {
    final List<String> phraseTokens = newArrayList();
    final Matcher matcher = PATTERN_QUOTED.matcher(searchQuery);
    while (matcher.find()) {
      phraseTokens.add(matcher.group(1));
    }

    if (!phraseTokens.isEmpty()) {
      if (LOG.isDebugEnabled()) {
        LOG.debug("Phrase query strings: " + phraseTokens);
      }

      for (String token : phraseTokens) {
        List<String> analyzedPhraseToken = IndexManager.analyze(client, indexKey, token, targetFieldAnalyzerKey);
        if (analyzedPhraseToken.isEmpty()) {
          continue;
        }
        qb.must(matchPhrasePrefixQuery(esTargetField, JOIN_WITH_SPACE.join(analyzedPhraseToken)));
      }
    }
  }

  /**
   * A phrase match on a single token requires that token in the field.
   */
  private static void termQuery(BoolQueryBuilder qb, String esTargetField, List<String> tokens) {
    for (String token : tokens) {
      qb.must(matchPhraseQuery(esTargetField, token));
    }
  }

  /**
   * Each token may match the start of an indexed term.
   */
  private static void prefixQuery(BoolQueryBuilder qb, String esTargetField, List<String> tokens) {
    for (String token : tokens) {
      qb.must(matchPhrasePrefixQuery(esTargetField, token));
    }
  }

  /**
   * The token may appear anywhere inside an indexed term; the token at gives the pattern *at*,
   * which matches cat.
   */
  private static void containsQuery(BoolQueryBuilder qb, String esTargetField, List<String> tokens) {
    for (String token : tokens) {
      qb.must(QueryBuilders.wildcardQuery(esTargetField, "*" + token + "*"));
    }
  }

  /**
   * Each token may match terms within Elasticsearch's default fuzzy edit distance.
   */
  private static void fuzzyQuery(BoolQueryBuilder qb, String esTargetField, List<String> tokens) {
    for (String token : tokens) {
      qb.must(QueryBuilders.fuzzyQuery(esTargetField, token));
    }
  }

  /**
   * Only a logical expression can hold an OR, so a root filter or search needs no check.
   */
  private void checkNoNestedFieldsWithinChildOr(Datatype fromDt, CdtCriteria criteria) {
    if (criteria instanceof CdtLogicalExpression) {
      CdtLogicalExpression exp = (CdtLogicalExpression) criteria;
      if (hasNestedFieldsWithinChildOr(exp, exp)) {
        throw unsupportedCriteria(fromDt, criteria, "This CdtCriteria contains an OR LogicalExpression with children "
            + "that filter on nested fields. "
            + "Converting this type of CdtCriteria is not supported unless the OR is the root of the Criteria. Please " + "restructure your query to eliminate this type of non-root OR.");
      }
    }
  }

  private QueryBuilder convertCriteria(Datatype fromDt, PersistenceMetadata md, EsQueryContext currentContext, CdtCriteria criteria, CdtCriteria rootCriteria) {
    if (criteria instanceof CdtFilter) {
      return convertFilter(fromDt, currentContext, (CdtFilter) criteria, rootCriteria);
    } else if (criteria instanceof CdtSearch) {
      return convertSearch(fromDt, md, criteria, (CdtSearch) criteria);
    } else if (criteria instanceof CdtLogicalExpression) {
      CdtLogicalExpression exp = (CdtLogicalExpression) criteria;
      // NOT is accepted here only at the root; a NOT inside an expression is handled by
      // convertLogicalExpression.
      if (exp.getOperator().equals(LogicalOperator.NOT)) {
        if (criteria != rootCriteria) {
          throw unsupportedCriteria(fromDt, criteria, "A NOT logical expression can only be passed to convertCriteria" + "() if it is the root criteria.");
        }
        // Only the first condition is converted and negated.
        CdtCriteria inner = exp.getConditions().get(0);
        QueryBuilder qb = convertCriteria(fromDt, md, currentContext, inner, rootCriteria);  //keep same context since we're just negating
        QueryBuilder negated = boolQuery().mustNot(qb);
        // The inner filter is not the root, so convertFilter left it unwrapped; the negation goes
        // inside the nested query, so a document matches when any object under the base field
        // fails the filter.
        if (inner instanceof CdtFilter && ((CdtFilter) inner).isFieldNested()) {
          //wrap in an additional level to check nested criteria
          negated = nestedQuery(((CdtFilter) inner).getBaseField(), negated, ScoreMode.None);
        }
        return negated;
      }
      return convertLogicalExpression(fromDt, md, currentContext, exp, rootCriteria);
    } else {
      throw unsupportedCriteria(fromDt, criteria, "invalid criteria");
    }
  }

  /**
   * Wraps a nested filter in a nested query only when the filter is itself the root; inside
   * expressions, the EsQueryNode grouping adds the nested wrappers.
   */
  private QueryBuilder convertFilter(Datatype fromDt, EsQueryContext currentContext, CdtFilter filter, CdtCriteria rootCriteria) {
    QueryBuilder query = filterConverter.convert(fromDt, filter, rootCriteria);
    if (filter.isFieldNested() && filter == rootCriteria) {
      //we need to wrap a nested query
      query = nestedQuery(filter.getBaseField(), query, ScoreMode.None);
    }
    // In QUERY context, the bool filter wrapper keeps the filter out of scoring.
    if (currentContext != EsQueryContext.FILTER) {
      query = boolQuery().filter(query);
    }
    return query;
  }

  /**
   * Filters and negated filters are gathered per field path and combined at the end, while
   * sub-expressions and searches are added to bqb as they come.
   */
  private QueryBuilder convertLogicalExpression(Datatype fromDt, PersistenceMetadata md, EsQueryContext currentContext, CdtLogicalExpression exp, CdtCriteria rootCriteria) {
    // Keeps conditions in insertion order per field, and an equal builder for the same field is
    // kept only once.
    final Multimap<String, QueryBuilder> nestedFieldsQbs = LinkedHashMultimap.create();
    BoolQueryBuilder bqb = boolQuery();

    for (CdtCriteria condition : exp.getConditions()) {
      if (condition instanceof CdtFilter) {
        CdtFilter filter = (CdtFilter) condition;
        // FILTER context returns the bare filter query, which is later placed or wrapped by the
        // grouping below.
        QueryBuilder qbForFilter = convertFilter(fromDt, EsQueryContext.FILTER, filter, rootCriteria);
        nestedFieldsQbs.put(filter.getField(), qbForFilter);
      } else if (condition instanceof CdtLogicalExpression) {
        CdtLogicalExpression le = (CdtLogicalExpression) condition;
        switch (le.getOperator()) {
        case AND:
        case OR:
          final boolean convertToFilterContext;
          final EsQueryContext contextForCondition;
          // A child AND/OR stays in the current context if that is already FILTER or if the child
          // holds a search, which must keep scoring; otherwise it is built in FILTER context and
          // added as a filter clause.
          if (currentContext == EsQueryContext.FILTER) {
            convertToFilterContext = false;
            contextForCondition = currentContext;
          } else if (hasSearch(le)) {
            convertToFilterContext = false;
            contextForCondition = currentContext;
          } else {
            convertToFilterContext = true;
            contextForCondition = EsQueryContext.FILTER;
          }
          QueryBuilder qbForCond = convertLogicalExpression(fromDt, md, contextForCondition, le, rootCriteria);
          addCondition(bqb, exp.getOperator(), qbForCond, convertToFilterContext);
          break;
        case NOT:
          // The negated first condition is cast to CdtFilter and stored under its field, so it is
          // grouped with the other filters on the same nested path.
          CdtFilter filter = (CdtFilter) le.getConditions().get(0);
          QueryBuilder qbForFilter = convertFilter(fromDt, EsQueryContext.FILTER, filter, rootCriteria);
          nestedFieldsQbs.put(filter.getField(), boolQuery().mustNot(qbForFilter));
          break;
        default:
          break;
        }
      } else if (condition instanceof CdtSearch) {
        final CdtSearch search = (CdtSearch) condition;
        // rootCriteria is passed only for use in error messages.
        final QueryBuilder qbForSearch = convertSearch(fromDt, md, rootCriteria, search);
        addCondition(bqb, exp.getOperator(), qbForSearch, false);
      } else {
        throw unsupportedCriteria(fromDt, condition, "invalid criteria");
      }
    }

    // Example with AND: filters on a.b.x and a.b.y build root, a, a.b and two leaves; node a.b
    // gives nested(a.b, bool must both), and its single parent gives nested(a, ...). A plain field
    // with no dot is a leaf under the root and stays unwrapped.
    if (!nestedFieldsQbs.isEmpty()) {
      // separate the nested QueryBuilders from the non-nested and group them into nested
      // queries with a sibling 'must'
      EsQueryNode root = EsQueryNode.constructRoot();
      for (Map.Entry<String, Collection<QueryBuilder>> entry : nestedFieldsQbs.asMap().entrySet()) {
        root.addQueryBuilders(entry.getKey(), entry.getValue());
      }

      Collection<QueryBuilder> conditionsToAdd = convertEsQueryNodeToQueryBuilders(root, exp.getOperator());
      // Grouped filters go into filter clauses under AND unless the expression is already in
      // filter context; under OR they become should clauses either way.
      final boolean convertToFilterContext = currentContext != EsQueryContext.FILTER;
      addConditions(bqb, exp.getOperator(), conditionsToAdd, convertToFilterContext);
    }

    // Children of OR were added as should clauses.
    if (exp.getOperator() == LogicalOperator.OR) {
      if (hasSearch(exp)) {
        /*
        If a returned document matches the filter or must_not query clauses, it will not match the bool query.
        Additionally, in a bool query with no must or should clauses, one or more filter or must_not clauses must match in order to match documents.
         */
        bqb.minimumShouldMatch(1);
      } else if (currentContext != EsQueryContext.FILTER) {
        // An OR with no search in QUERY context is wrapped in a bool filter, so its should clauses
        // affect matching but not score.
        bqb = boolQuery().filter(bqb);
      }
    }
    return bqb;
  }

  private static void addCondition(BoolQueryBuilder bqb, LogicalOperator op, QueryBuilder queryBuilder, boolean useFilterInsteadOfMust) {
    addConditions(bqb, op, ImmutableSet.of(queryBuilder), useFilterInsteadOfMust);
  }

  /**
   * AND adds each condition as filter or must according to the flag; OR always adds should
   * clauses; any other operator throws.
   */
  private static void addConditions(BoolQueryBuilder parent, LogicalOperator op, Collection<QueryBuilder> conditionsToAdd, boolean useFilterInsteadOfMust) {
    switch (op) {
    case AND:
      conditionsToAdd.forEach(useFilterInsteadOfMust ? parent::filter : parent::must);
      break;
    case OR:
      conditionsToAdd.forEach(parent::should);
      break;
    default:
      throw new UnsupportedOperationException("Unsupported logical operator " + op + " for parent query: " + parent);
    }
  }

  /**
   * The root is exempt, compared by equals; the first OR found below it on each branch decides the
   * result, and recursion descends only through logical expressions.
   */
  private static boolean hasNestedFieldsWithinChildOr(CdtLogicalExpression criteria, CdtLogicalExpression rootCriteria) {
    if (!criteria.equals(rootCriteria) && criteria.getOperator().equals(LogicalOperator.OR)) {
      return containsNestedFields(criteria);
    }
    for (CdtCriteria condition : criteria.getConditions()) {
      if (condition instanceof CdtLogicalExpression) {
        CdtLogicalExpression exp = (CdtLogicalExpression) condition;
        if (hasNestedFieldsWithinChildOr(exp, rootCriteria)) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Searches and other criteria kinds never count as nested.
   */
  private static boolean containsNestedFields(CdtCriteria criteria) {
    if (criteria instanceof CdtFilter) {
      CdtFilter filter = (CdtFilter) criteria;
      return filter.isFieldNested();
    } else if (criteria instanceof CdtLogicalExpression) {
      CdtLogicalExpression exp = (CdtLogicalExpression) criteria;
      for (CdtCriteria nestedCrit : exp.getConditions()) {
        if (containsNestedFields(nestedCrit)) {
          return true;
        }
      }
    }
    // All other CdtCriteria children can be ignored
    return false;
  }

  /**
   * Works bottom-up: a leaf returns its builders, each inner node wraps what its children produced
   * in a nested query named by its path, and the root returns its children's results unwrapped.
   */
  private static Collection<QueryBuilder> convertEsQueryNodeToQueryBuilders(EsQueryNode node, LogicalOperator op) {
    // leaf nodes hold the query builders of a single field path
    if (node.isLeaf()) {
      return node.getQueryBuilders();
    }
    final Set<QueryBuilder> children = new LinkedHashSet<>();
    for (EsQueryNode child : node.getChildren().values()) {
      children.addAll(convertEsQueryNodeToQueryBuilders(child, op));
    }
    if (node.isRoot()) {
      return children;
    }
    // A non-root inner node always has children, so an empty result means a subtree produced no
    // builders.
    if (children.isEmpty()) {
      throw new IllegalStateException();
    }
    // A single child is wrapped directly, without an extra bool level.
    if (children.size() == 1) {
      return ImmutableSet.of(nestedQuery(node.getName(), Iterables.getOnlyElement(children), ScoreMode.None));
    }
    BoolQueryBuilder bqb = boolQuery();
    // Several children are combined with the expression's operator: must for AND, should for OR.
    addConditions(bqb, op, children, false);
    return ImmutableSet.of(nestedQuery(node.getName(), bqb, ScoreMode.None));
  }

  /**
   * Builds the exception without throwing it, so callers write throw unsupportedCriteria(...); the
   * message holds the details, the criteria and the datatype.
   */
  static UnsupportedOperationException unsupportedCriteria(Datatype fromDt, CdtCriteria criteria, String details) {
    String msg = "Query criteria not supported. Details: " + details + ". [criteria=" + criteria + ", fromDt=" + Datatypes.asString(fromDt) + "]";
    return new UnsupportedOperationException(msg);
  }
}
