// Small replacement for an external package that no registry serves, written from this project's
// callers.
package com.appiancorp.type.json;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * JSON text to and from plain Java structures (Map, List, String, Number, Boolean, null).
 */
public final class JsonObject {
  private static final ObjectMapper MAPPER = new ObjectMapper();

  private JsonObject() {
  }

  /**
   * Writes maps and iterables as JSON objects and arrays, keeping key order; any object other than
   * a String, Number or Boolean is written as its toString().
   */
  public static String toString(Object json) {
    try {
      return MAPPER.writeValueAsString(plain(json));
    } catch (JsonProcessingException e) {
      throw new IllegalArgumentException("Cannot write JSON: " + e.getMessage(), e);
    }
  }

  /**
   * Objects become mutable LinkedHashMaps, arrays Lists, integers Integer or Long, fractions
   * Double.
   */
  public static Object newJsonObject(String text) {
    try {
      return MAPPER.readValue(text, Object.class);
    } catch (JsonProcessingException e) {
      throw new IllegalArgumentException("Invalid JSON: " + e.getMessage(), e);
    }
  }

  private static Object plain(Object o) {
    if (o == null || o instanceof String || o instanceof Number || o instanceof Boolean) {
      return o;
    } else if (o instanceof Map) {
      Map<String, Object> m = new LinkedHashMap<>();
      ((Map<?, ?>) o).forEach((k, v) -> m.put(String.valueOf(k), plain(v)));
      return m;
    } else if (o instanceof Iterable) {
      List<Object> l = new ArrayList<>();
      ((Iterable<?>) o).forEach(v -> l.add(plain(v)));
      return l;
    }
    return o.toString();
  }
}
