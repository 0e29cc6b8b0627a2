/*
 * Turns the raw key of an Elasticsearch terms bucket into the primitive form that
 * TypedValuePrimitivesConverter asks for, per target type. Strings pass through only when the key
 * already is a String. Booleans and integers are cast from Long, and doubles from Double. Dates,
 * times and timestamps are read as Long epoch milliseconds and wrapped in the matching java.sql
 * type. A null key yields an empty Optional in every method.
 */
package com.talsatra.dl.repo.es;

import com.talsatra.dl.cdt.TypedValuePrimitivesConverter;

import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Optional;

/**
 * Stateless, so the single INSTANCE is shared and the constructor is private.
 */
final class EsTermsBucketKeyConverter extends TypedValuePrimitivesConverter {

  public static final EsTermsBucketKeyConverter INSTANCE = new EsTermsBucketKeyConverter();

  private EsTermsBucketKeyConverter() {}

  @Override
  protected Optional<String> asString(Object bucketKey) {
    if (bucketKey instanceof String) {
      return Optional.of((String) bucketKey);
    }

    return Optional.empty();
  }

  @Override
  protected Optional<Long> asBoolean(Object bucketKey) {
    // Boolean keys are cast to Long, not Boolean; a key of any other class makes the cast throw
    // ClassCastException.
    return Optional.ofNullable((Long) bucketKey);
  }

  @Override
  protected Optional<Long> asInteger(Object bucketKey) {
    return Optional.ofNullable((Long) bucketKey);
  }

  @Override
  protected Optional<Double> asDouble(Object bucketKey) {
    return Optional.ofNullable((Double) bucketKey);
  }

  @Override
  protected Optional<Date> asDate(Object bucketKey) {
    if (bucketKey == null) {
      return Optional.empty();
    }
    // The Long is taken as epoch milliseconds; for example 0 becomes the java.sql.Date at the
    // epoch instant.
    return Optional.of(new Date(((Long) bucketKey).longValue()));
  }

  @Override
  protected Optional<Time> asTime(Object bucketKey) {
    if (bucketKey == null) {
      return Optional.empty();
    }
    return Optional.of(new Time(((Long) bucketKey).longValue()));
  }

  @Override
  protected Optional<Timestamp> asTimestamp(Object bucketKey) {
    if (bucketKey == null) {
      return Optional.empty();
    }
    return Optional.of(new Timestamp(((Long) bucketKey).longValue()));
  }
}
