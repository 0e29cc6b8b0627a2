/*
 * Builds a text-field search criterion over TypedValue data through a builder, passing every
 * builder setting to the Search superclass, and converts criteria to and from a JSON-style map.
 * Only field, query and search type go into the map, so a criterion rebuilt by fromJsonMap has
 * phrase parsing and highlighting off.
 */
package com.talsatra.dl.query.cdt;

import com.talsatra.dl.query.Search;
import com.talsatra.dl.query.SearchType;
import com.appiancorp.suiteapi.type.TypedValue;
import com.appiancorp.type.ExtendedDataTypeProvider;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Search class for finding a Text CDT field matching a search query
 * @see {@link Search}
 */
public final class CdtSearch extends Search<TypedValue> implements CdtCriteria {

  private CdtSearch(Builder b) {
    super(b.field, b.searchQuery, b.searchType, b.isParseQuotesAsPhraseQueries, b.isHighlightResults, b.startTag, b.endTag, b.snippetLength);
  }

  @Override
  public Map<String,Object> toJsonMap(ExtendedDataTypeProvider dtp) {
    // LinkedHashMap keeps keys in insertion order, so the map always lists criteriaType first.
    Map<String,Object> jsonMap = new LinkedHashMap<>();
    // Writes the simple class name, "CdtSearch", as the criteria type tag.
    jsonMap.put("criteriaType", CdtSearch.class.getSimpleName());
    jsonMap.put("field", getField());
    jsonMap.put("searchQuery", getSearchQuery());
    jsonMap.put("searchType", getSearchType().name());
    return jsonMap;
  }

  public static CdtSearch fromJsonMap(Map<String,Object> jsonMap, ExtendedDataTypeProvider dtp) {
    String field = (String)jsonMap.get("field");
    String searchQuery = (String)jsonMap.get("searchQuery");
    // valueOf throws IllegalArgumentException for an unknown name and NullPointerException when
    // the key is absent.
    SearchType searchType = SearchType.valueOf((String)jsonMap.get("searchType"));

    return CdtSearch.builder(field, searchQuery).searchType(searchType).build();
  }

  public static Builder builder(String field, String searchQuery) {
    return new Builder(field, searchQuery);
  }

  public static class Builder {

    private String field;
    private String searchQuery;
    /**
     * Stays prefix unless searchType is called.
     */
    private SearchType searchType = SearchType.prefix;
    private boolean isParseQuotesAsPhraseQueries = false;
    private boolean isHighlightResults;
    private String startTag;
    private String endTag;
    private int snippetLength;

    private Builder(String field, String searchQuery) {
      this.field = field;
      this.searchQuery = searchQuery;
    }

    public Builder searchType(SearchType searchType) {
      this.searchType = searchType;
      return this;
    }

    public Builder parseQuotesAsPhraseQuery() {
      this.isParseQuotesAsPhraseQueries = true;
      return this;
    }

    /**
     * Until this is called, highlighting is off, both tags are null and snippetLength is 0.
     */
    public Builder highlight(String startTag, String endTag, int snippetLength) {
      this.isHighlightResults = true;
      this.startTag = startTag;
      this.endTag = endTag;
      this.snippetLength = snippetLength;
      return this;
    }

    public CdtSearch build() {
      return new CdtSearch(this);
    }

  }

}
