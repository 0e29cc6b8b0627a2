/*
 * Builds Elasticsearch index analysis settings as ordered maps and can render them as JSON text.
 * patternAnalyzer produces a single-entry map from an analyzer name to a pattern analyzer
 * definition. Callers merge such maps and pass them, with any filter definitions, to
 * analysisSettings, which nests them as analysis.analyzer and analysis.filter.
 * analysisSettingsJsonString runs that same method and serializes the result with Jackson.
 */
package com.talsatra.dl.repo.es.analyzer;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.LinkedHashMap;
import java.util.Map;

public class Analyzers {
  /**
   * Any serialization failure is rethrown as IllegalArgumentException, carrying the map's string
   * form and the original exception as its cause.
   */
  private static String jsonToString(Map<String, Object> json) {
    ObjectMapper objectMapper = new ObjectMapper();
    try {
      return objectMapper.writeValueAsString(json);
    } catch (Exception e) {
      throw new IllegalArgumentException(json + "", e);
    }
  }
  public static String analysisSettingsJsonString(Map<String, Object> analyzersJson, 
      Map<String, Object> filtersJson) {
    return jsonToString(analysisSettings(analyzersJson, filtersJson));
  }
  
  public static Map<String, Object> analysisSettings(Map<String, Object> analyzersJson, 
                                                     Map<String, Object> filtersJson) {
    Map<String, Object> analyzerSettings;
    analyzerSettings = new LinkedHashMap<>();
    // A null or empty input leaves its section out, so with both empty the result is an analysis
    // entry holding an empty map; the ordered maps put analyzer before filter.
    if (analyzersJson != null && !analyzersJson.isEmpty()) {
      analyzerSettings.put("analyzer", analyzersJson);
    }
    Map<String, Object> filterSettings; 
    filterSettings = new LinkedHashMap<>();
    if (filtersJson != null && !filtersJson.isEmpty()) {
      filterSettings.put("filter", filtersJson);
    }
    Map<String, Object> analysisSettings = new LinkedHashMap<>();
    analysisSettings.putAll(analyzerSettings); 
    analysisSettings.putAll(filterSettings);
    
    Map<String, Object> result = new LinkedHashMap<>();
    result.put("analysis", analysisSettings);
    return result;

  }

  public static Map<String, Object> patternAnalyzer(String analyzerName, 
                                                    String pattern, 
                                                    String flags, 
                                                    boolean lowercase) {
    // flags is written only when non-null, while lowercase is always written.
    Map<String, Object> analyzerDef = new LinkedHashMap<>();
    analyzerDef.put("type", "pattern");
    analyzerDef.put("pattern", pattern);
    if (flags != null) {
      analyzerDef.put("flags", flags);
    }
    analyzerDef.put("lowercase", lowercase);
    Map<String, Object> result = new LinkedHashMap<>();
    result.put(analyzerName, analyzerDef);
    return result;
  }
  
  /**
   * Gives {split_on_non_word_chars: {type: pattern, pattern: \W, flags: UNICODE_CHAR_CLASS,
   * lowercase: true}}, which splits on any non-word character, with Unicode-aware character
   * classes.
   */
  public static Map<String, Object> patternAnalyzerToSplitOnNonWordChars() {
    return patternAnalyzer("split_on_non_word_chars", 
                           "\\W", "UNICODE_CHAR_CLASS", true);
  }
  
  /**
   * Underscore is added to the split set because \W alone treats underscore as a word character.
   */
  public static Map<String, Object> patternAnalyzerToSplitOnNonWordCharsOrUnderscore() {
    return patternAnalyzer("split_on_non_word_chars_or_underscore", 
                           "\\W|_", "UNICODE_CHAR_CLASS", true);
  }
}
