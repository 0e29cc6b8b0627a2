// Small replacement for an external package that no registry serves, written from this project's
// callers.
package com.appiancorp.common.xml;

import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoField;
import java.time.temporal.TemporalAccessor;

/**
 * Parses XSD lexical values ("2020-01-02Z", "03:04:05.678Z", "2020-01-02T03:04:05.678Z") to the
 * millisecond. A missing time zone means UTC; an offset may be "Z" or "+hh:mm". Invalid text
 * throws java.time.format.DateTimeParseException.
 */
public final class XsdLexicalValueConverter {
  private static final long MILLIS_PER_DAY = 86_400_000L;

  private XsdLexicalValueConverter() {
  }

  /**
   * The day at UTC midnight; an offset is accepted and does not move the day.
   */
  public static Date convertFromXsdLexicalDate(String lexical) {
    LocalDate day = LocalDate.from(DateTimeFormatter.ISO_DATE.parse(lexical));
    return new Date(day.toEpochDay() * MILLIS_PER_DAY);
  }

  /**
   * The UTC time of day on 1970-01-01; digits below the millisecond are dropped.
   */
  public static Time convertFromXsdLexicalTimeNoRounding(String lexical) {
    TemporalAccessor parsed = DateTimeFormatter.ISO_TIME.parse(lexical);
    long millis = LocalTime.from(parsed).toNanoOfDay() / 1_000_000 - offsetSeconds(parsed) * 1000L;
    return new Time(Math.floorMod(millis, MILLIS_PER_DAY));
  }

  /**
   * Digits below the millisecond are dropped.
   */
  public static Timestamp convertFromXsdLexicalDateTimeNoRounding(String lexical) {
    TemporalAccessor parsed = DateTimeFormatter.ISO_DATE_TIME.parse(lexical);
    ZoneOffset offset = ZoneOffset.ofTotalSeconds(offsetSeconds(parsed));
    return new Timestamp(LocalDateTime.from(parsed).toInstant(offset).toEpochMilli());
  }

  /**
   * Same as {@link #convertFromXsdLexicalDateTimeNoRounding(String)}: milliseconds are kept.
   */
  public static Timestamp convertFromXsdLexicalDateTime(String lexical) {
    return convertFromXsdLexicalDateTimeNoRounding(lexical);
  }

  public static String convertToXsdLexicalInt(int value) {
    return Integer.toString(value);
  }

  private static int offsetSeconds(TemporalAccessor parsed) {
    return parsed.isSupported(ChronoField.OFFSET_SECONDS) ? parsed.get(ChronoField.OFFSET_SECONDS) : 0;
  }
}
