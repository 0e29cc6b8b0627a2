/*
 * Tests DefaultPrimitivesConverter.INSTANCE through TypedValuePrimitivesConverter.convert. It
 * covers raw Java values, XSD lexical date and time strings, and values that are refused.
 */
package com.talsatra.dl.cdt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.appiancorp.suiteapi.type.TypedValue;
import com.appiancorp.type.TalsatraTypeLong;

import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.format.DateTimeParseException;

import org.junit.Test;

public class DefaultPrimitivesConverterTest {
  private static final DefaultPrimitivesConverter C = DefaultPrimitivesConverter.INSTANCE;

  /**
   * The whole TypedValue is compared, so the type id and the converted value's class and value
   * must both match.
   */
  private static void assertConverts(Long type, Object expected, Object raw) {
    assertEquals(new TypedValue(type, expected), C.convert(type, raw));
  }

  /**
   * Expected dates and times are stated as UTC instants and turned into epoch milliseconds here.
   */
  private static long millis(String instant) {
    return Instant.parse(instant).toEpochMilli();
  }

  @Test
  public void rawValues() {
    assertConverts(TalsatraTypeLong.STRING, "x", "x");
    // A Boolean true becomes 1L, and a 0L stays 0L. INTEGER truncates the Double 2.9 to 2L and
    // widens the Integer 5 to 5L. DOUBLE widens the Long 3 to 3.0.
    assertConverts(TalsatraTypeLong.BOOLEAN, 1L, true);
    assertConverts(TalsatraTypeLong.BOOLEAN, 0L, 0L);
    assertConverts(TalsatraTypeLong.INTEGER, 2L, 2.9);
    assertConverts(TalsatraTypeLong.INTEGER, 5L, 5);
    assertConverts(TalsatraTypeLong.DOUBLE, 3.0, 3L);
    // A null raw value gives a TypedValue of the type with a null value.
    assertConverts(TalsatraTypeLong.DATE, null, null);
  }

  @Test
  public void xsdLexicalStrings() {
    // A date with or without "Z" is read as midnight UTC.
    assertConverts(TalsatraTypeLong.DATE, new Date(millis("2020-01-02T00:00:00Z")), "2020-01-02Z");
    assertConverts(TalsatraTypeLong.DATE, new Date(millis("2020-01-02T00:00:00Z")), "2020-01-02");
    assertConverts(TalsatraTypeLong.TIME, new Time(millis("1970-01-01T03:04:05.678Z")), "03:04:05.678Z");
    // A time with an offset is moved to UTC but kept on 1970-01-01. For example, 01:04:05+02:00
    // gives 23:04:05 of that same day, not of the day before.
    assertConverts(TalsatraTypeLong.TIME, new Time(millis("1970-01-01T23:04:05Z")), "01:04:05+02:00");
    assertConverts(TalsatraTypeLong.TIMESTAMP, new Timestamp(millis("2020-01-02T03:04:05.678Z")), "2020-01-02T03:04:05.678Z");
    // A +01:00 offset is moved to UTC: 04:04:05.678+01:00 becomes 03:04:05.678Z. A timestamp with
    // no zone is read as UTC.
    assertConverts(TalsatraTypeLong.TIMESTAMP, new Timestamp(millis("2020-01-02T03:04:05.678Z")), "2020-01-02T04:04:05.678+01:00");
    assertConverts(TalsatraTypeLong.TIMESTAMP, new Timestamp(millis("2020-01-02T03:04:05Z")), "2020-01-02T03:04:05");
  }

  @Test
  public void valueThatCannotConvert() {
    // BOOLEAN accepts only 0 and 1, so 2L is refused. STRING and DATE refuse a Long, and RECORD is
    // not a primitive id; each of these throws IllegalArgumentException. A malformed month 13
    // throws DateTimeParseException instead.
    assertThrows(IllegalArgumentException.class, () -> C.convert(TalsatraTypeLong.BOOLEAN, 2L));
    assertThrows(IllegalArgumentException.class, () -> C.convert(TalsatraTypeLong.STRING, 5L));
    assertThrows(IllegalArgumentException.class, () -> C.convert(TalsatraTypeLong.DATE, 5L));
    assertThrows(IllegalArgumentException.class, () -> C.convert(TalsatraTypeLong.RECORD, "x"));
    assertThrows(DateTimeParseException.class, () -> C.convert(TalsatraTypeLong.TIMESTAMP, "2020-13-01T00:00:00Z"));
  }
}
