package com.talsatra.dl.query;

/**
 * A list of query types. Not all workers will support all of these. Most workers only support 'contains' for text
 * search.
 */
public enum SearchType
{
  /**
   * A single term search, NOT expanded into a phrase search (unlike lucene).
   * <p/>
   * Note that due to the behaviour of lucene this will match substrings that might not be desired. For example
   * "asd" may match the indexed value "qasdf"
   */
  term,
  prefix,
  /**
   * Search the text and apply lucene's standard analyzer, match&#40;&#41; query and phrase query.
   */
  contains,
  /**
   * Constant names are lower case. name() and valueOf() use them as written, so renaming one
   * changes its string form.
   */
  fuzzy
}
