/*
 * Supplies the base converter's hooks for each primitive type. Each hook returns empty when the
 * value's runtime class is not one it accepts. Strings pass through as text or are parsed from XSD
 * lexical date, time and dateTime forms. Numbers widen to long or double, and booleans map to 1L
 * or 0L. The class holds no state, so the single INSTANCE serves every caller.
 */
package com.talsatra.dl.cdt;

import com.appiancorp.common.xml.XsdLexicalValueConverter;

import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Optional;

import javax.annotation.concurrent.Immutable;

@Immutable
public final class DefaultPrimitivesConverter extends TypedValuePrimitivesConverter {
  /**
   * The private constructor makes this the only instance.
   */
  public static final DefaultPrimitivesConverter INSTANCE = new DefaultPrimitivesConverter();

  private DefaultPrimitivesConverter() {
    // private constructor
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected Optional<String> asString(Object value) {
    if (value instanceof String) {
      return Optional.of((String) value);
    } else {
      return Optional.empty();
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected Optional<Long> asBoolean(Object value) {
    // Long values other than 0 and 1, such as 2L, fall through to empty rather than being coerced.
    // A Boolean maps true to 1L and false to 0L.
    if (value instanceof Long) {
      if (value.equals(0L) || value.equals(1L)) { // Only allow 0 or 1 to be converted to booleans
        return Optional.of((Long) value);
      }
    } else if (value instanceof Boolean) {
      return Optional.of((Boolean) value ? 1L : 0L);
    }
    return Optional.empty();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected Optional<Long> asInteger(Object value) {
    // Any Number is accepted, and fractional values are truncated by longValue, so 3.9 becomes 3L.
    // A Boolean is not a Number and gives empty.
    if (value instanceof Number) {
      return Optional.of(((Number) value).longValue());
    } else {
      return Optional.empty();
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected Optional<Double> asDouble(Object value) {
    if (value instanceof Number) {
      return Optional.of(((Number) value).doubleValue());
    } else {
      return Optional.empty();
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected Optional<Date> asDate(Object value) {
    // Only String input is parsed. A value that is already a Date, or any other non-String value,
    // gives empty.
    if (value instanceof String) {
      Date date = XsdLexicalValueConverter.convertFromXsdLexicalDate((String) value);
      return Optional.of(date);
    } else {
      return Optional.empty();
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected Optional<Time> asTime(Object value) {
    // The time and timestamp hooks follow the date pattern but parse the time and dateTime lexical
    // forms respectively.
    if (value instanceof String) {
      Time time = XsdLexicalValueConverter.convertFromXsdLexicalTimeNoRounding((String) value);
      return Optional.of(time);
    } else {
      return Optional.empty();
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected Optional<Timestamp> asTimestamp(Object value) {
    if (value instanceof String) {
      Timestamp timestamp = XsdLexicalValueConverter.convertFromXsdLexicalDateTimeNoRounding((String) value);
      return Optional.of(timestamp);
    } else {
      return Optional.empty();
    }
  }
}
