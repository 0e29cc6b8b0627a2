/*
 * Holds the settings of one text search as a criteria value: the field, the query text, the search
 * type, phrase parsing of quotes, and highlighting with start and end tags and a snippet length.
 * The constructor stores each argument as given, and subclasses supply the concrete type. Equality
 * and hashing use the same eight fields, so equal searches hash alike.
 */
package com.talsatra.dl.query;

import com.google.common.base.MoreObjects;

import java.util.Objects;

/**
 * Being a Criteria, a Search can sit inside a LogicalExpression, where Query.getSearch finds it.
 */
public abstract class Search<T> implements Criteria<T>
{
  private final String field;
  private final String searchQuery;
  private final SearchType searchType;
  private final boolean isParseQuotesAsPhraseQueries;
  private final boolean isHighlightResults;
  private final String startTag;
  private final String endTag;
  private final int snippetLength;

  /**
   * Stores each argument with no null or range check. Null strings still work in equals and
   * hashCode, because both compare and hash through null-tolerant Objects helpers.
   */
  protected Search(String field, String searchQuery, SearchType searchType,
    boolean isParseQuotesAsPhraseQueries, boolean isHighlightResults,
    String startTag, String endTag, int snippetLength)
  {
    this.field = field;
    this.searchQuery = searchQuery;
    this.searchType = searchType;
    this.isParseQuotesAsPhraseQueries = isParseQuotesAsPhraseQueries;
    this.isHighlightResults = isHighlightResults;
    this.startTag = startTag;
    this.endTag = endTag;
    this.snippetLength = snippetLength;
  }

  public String getField()
  {
    return field;
  }

  public String getSearchQuery()
  {
    return searchQuery;
  }

  public SearchType getSearchType()
  {
    return searchType;
  }

  public boolean isHighlightResults()
  {
    return isHighlightResults;
  }

  public boolean isParseQuotesAsPhraseQueries()
  {
    return isParseQuotesAsPhraseQueries;
  }

  public String getStartTag()
  {
    return startTag;
  }

  public String getEndTag()
  {
    return endTag;
  }

  public int getSnippetLength()
  {
    return snippetLength;
  }

  @Override
  public String toString()
  {
    // Prints the runtime class's simple name followed by field=value pairs in braces, as Guava's
    // toStringHelper formats them. A null value prints as null.
    return MoreObjects.toStringHelper(this)
      .add("field", field)
      .add("searchQuery", searchQuery)
      .add("searchType", searchType)
      .add("isHighlightResults", isHighlightResults)
      .add("startTag", startTag)
      .add("endTag", endTag)
      .add("snippetLength", snippetLength)
      .toString();
  }

  @Override
  public int hashCode()
  {
    // Hashes exactly the fields that equals compares, so instances that compare equal always share
    // a hash code.
    return Objects.hash(field, searchQuery, searchType, isParseQuotesAsPhraseQueries, isHighlightResults, startTag, endTag, snippetLength);
  }

  @Override
  public boolean equals(final Object obj)
  {
    if (this == obj) {
      return true;
    }
    // getClass comparison means instances of different subclasses are never equal, even with equal
    // fields.
    if (obj == null || getClass() != obj.getClass()) {
      return false;
    }

    final Search other = (Search) obj;
    // Strings compare null-safely, so two null tags or fields count as equal.
    return Objects.equals(field, other.field) && Objects.equals(searchQuery, other.searchQuery)
      && searchType == other.searchType && isParseQuotesAsPhraseQueries == other.isParseQuotesAsPhraseQueries
      && isHighlightResults == other.isHighlightResults
      && Objects.equals(startTag, other.startTag) && Objects.equals(endTag, other.endTag)
      && snippetLength == other.snippetLength;
  }
}
