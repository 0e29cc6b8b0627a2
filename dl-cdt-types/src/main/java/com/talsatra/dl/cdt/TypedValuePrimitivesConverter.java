package com.talsatra.dl.cdt;

import com.appiancorp.suiteapi.type.TypedValue;
import com.appiancorp.type.TalsatraTypeLong;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Optional;
import java.util.Set;

/**
 * Turns raw values into TypedValues of the seven primitive types. Subclasses say which Java values
 * each type accepts; a value a subclass cannot convert is refused rather than dropped.
 */
public abstract class TypedValuePrimitivesConverter {

  /**
   * The primitive type ids that {@link #convert(Long, Object)} accepts.
   */
  public static final Set<Long> TYPES = ImmutableSet.of(
      TalsatraTypeLong.STRING,
      TalsatraTypeLong.BOOLEAN,
      TalsatraTypeLong.INTEGER,
      TalsatraTypeLong.DOUBLE,
      TalsatraTypeLong.DATE,
      TalsatraTypeLong.TIME,
      TalsatraTypeLong.TIMESTAMP);

  protected TypedValuePrimitivesConverter() {
  }

  /**
   * A null value gives a TypedValue of the type with a null value.
   *
   * @throws IllegalArgumentException if the type is not in {@link #TYPES} or the value does not
   *     convert to it
   */
  public TypedValue convert(Long typeId, Object value) {
    Preconditions.checkArgument(TYPES.contains(typeId), "Not a primitive type id: %s", typeId);
    if (value == null) {
      return new TypedValue(typeId, null);
    }
    Optional<?> converted;
    if (TalsatraTypeLong.STRING.equals(typeId)) {
      converted = asString(value);
    } else if (TalsatraTypeLong.BOOLEAN.equals(typeId)) {
      converted = asBoolean(value);
    } else if (TalsatraTypeLong.INTEGER.equals(typeId)) {
      converted = asInteger(value);
    } else if (TalsatraTypeLong.DOUBLE.equals(typeId)) {
      converted = asDouble(value);
    } else if (TalsatraTypeLong.DATE.equals(typeId)) {
      converted = asDate(value);
    } else if (TalsatraTypeLong.TIME.equals(typeId)) {
      converted = asTime(value);
    } else {
      converted = asTimestamp(value);
    }
    Preconditions.checkArgument(converted.isPresent(), "Cannot convert %s (%s) to type id %s", value, value.getClass().getName(), typeId);
    return new TypedValue(typeId, converted.get());
  }

  /**
   * The value as a STRING value, or empty when it does not convert.
   */
  protected abstract Optional<String> asString(Object value);

  /**
   * The value as a BOOLEAN value, 0L or 1L, or empty when it does not convert.
   */
  protected abstract Optional<Long> asBoolean(Object value);

  /**
   * The value as an INTEGER value, or empty when it does not convert.
   */
  protected abstract Optional<Long> asInteger(Object value);

  /**
   * The value as a DOUBLE value, or empty when it does not convert.
   */
  protected abstract Optional<Double> asDouble(Object value);

  /**
   * The value as a DATE value, or empty when it does not convert.
   */
  protected abstract Optional<Date> asDate(Object value);

  /**
   * The value as a TIME value, or empty when it does not convert.
   */
  protected abstract Optional<Time> asTime(Object value);

  /**
   * The value as a TIMESTAMP value, or empty when it does not convert.
   */
  protected abstract Optional<Timestamp> asTimestamp(Object value);
}
