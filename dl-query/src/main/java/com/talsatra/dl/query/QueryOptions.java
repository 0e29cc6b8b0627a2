/*
 * Holds immutable per-search limits: a byte data limit, a cardinality precision threshold and a
 * timeout in milliseconds. Instances come from the Builder, which starts from sentinel defaults
 * and validates each setter, or from fromJsonMap, which sends map values through that same
 * Builder. The value -1 disables the data limit or the timeout. Equality and hashing cover the
 * data limit and the threshold but not the timeout.
 */
package com.talsatra.dl.query;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.concurrent.Immutable;

/**
 * Wraps options related to issuing a particular search.
 */
@Immutable
public final class QueryOptions
{
  public static final int DATA_LIMIT_UNLIMITED = -1;
  public static final int CARDINALITY_PRECISION_THRESHOLD_DEFAULT = 0;
  public static final long TIMEOUT_NONE = -1;

  /**
   * Built with the values -1, 0 and -1; Query.toString compares against it to decide whether to
   * print options.
   */
  private static final QueryOptions DEFAULT = builder().build();

  private final long dataLimitInBytes;
  private final int cardinalityPrecisionThreshold;
  private final long timeoutMs;

  private QueryOptions(Builder builder)
  {
    dataLimitInBytes = builder.dataLimitInBytes;
    cardinalityPrecisionThreshold = builder.cardinalityPrecisionThreshold;
    timeoutMs = builder.timeoutMs;
  }

  public long getDataLimitInBytes()
  {
    return dataLimitInBytes;
  }

  public boolean isDataLimitEnabled()
  {
    // Zero counts as enabled, meaning a limit of zero bytes; only -1 disables it.
    return getDataLimitInBytes() != DATA_LIMIT_UNLIMITED;
  }

  public long getTimeoutMs()
  {
    return timeoutMs;
  }

  public boolean isTimeoutEnabled()
  {
    return getTimeoutMs() != TIMEOUT_NONE;
  }

  public int getCardinalityPrecisionThreshold()
  {
    return cardinalityPrecisionThreshold;
  }

  public static Builder builder()
  {
    return new Builder();
  }

  public static QueryOptions getDefault()
  {
    return DEFAULT;
  }

  @Override
  public boolean equals(Object o)
  {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    QueryOptions that = (QueryOptions) o;
    // timeoutMs is not compared, so two options that differ only in timeout are equal and hash
    // alike.
    return dataLimitInBytes == that.dataLimitInBytes
            && cardinalityPrecisionThreshold == that.cardinalityPrecisionThreshold;
  }

  @Override
  public int hashCode()
  {
    return Objects.hashCode(dataLimitInBytes, cardinalityPrecisionThreshold);
  }

  @Override
  public String toString()
  {
    return "QueryOptions{" +
            "dataLimitInBytes=" + dataLimitInBytes +
            ", cardinalityPrecisionThreshold=" + cardinalityPrecisionThreshold +
            ", timeoutMs=" + timeoutMs +
            '}';
  }

  public static class Builder
  {
    private long dataLimitInBytes;
    private int cardinalityPrecisionThreshold;
    private long timeoutMs;

    /**
     * Starts from no data limit, the default threshold and no timeout, so build() with no setter
     * calls gives options equal to the default.
     */
    private Builder() {
      dataLimitInBytes = DATA_LIMIT_UNLIMITED;
      cardinalityPrecisionThreshold = CARDINALITY_PRECISION_THRESHOLD_DEFAULT;
      timeoutMs = TIMEOUT_NONE;
    }

    public Builder dataLimitInBytes(long dataLimitInBytes)
    {
      // Accepts -1, or 0 up to Integer.MAX_VALUE even though the field is a long; for example,
      // both -5 and 3000000000 throw IllegalArgumentException.
      Preconditions.checkArgument(dataLimitInBytes == DATA_LIMIT_UNLIMITED || dataLimitInBytes >= 0,
              "The data limit may be either -1 to indicate no limit or some other value which is non-negative.");
      Preconditions.checkArgument(dataLimitInBytes <= Integer.MAX_VALUE, "The data limit may not be greater than " + Integer.MAX_VALUE);
      this.dataLimitInBytes = dataLimitInBytes;
      return this;
    }

    public Builder cardinalityPrecisionThreshold(int cardinalityPrecisionThreshold)
    {
      Preconditions.checkArgument(cardinalityPrecisionThreshold >= 0, "The precision threshold must be non-negative");
      this.cardinalityPrecisionThreshold = cardinalityPrecisionThreshold;
      return this;
    }

    public Builder timeoutMs(long timeoutMs)
    {
      // Accepts -1 for no timeout or any non-negative value, with no upper bound.
      Preconditions.checkArgument(timeoutMs == TIMEOUT_NONE || timeoutMs >= 0, "The timeout may be either " + TIMEOUT_NONE  + " to indicate no limit or some other value which is non-negative.");
      this.timeoutMs = timeoutMs;
      return this;
    }

    public QueryOptions build()
    {
      return new QueryOptions(this);
    }
  }

  public Map<String, Object> toJsonMap()
  {
    // LinkedHashMap keeps the keys in insertion order when serialized.
    Map<String, Object> jsonMap = new LinkedHashMap<>();

    jsonMap.put("dataLimitInBytes", this.dataLimitInBytes);
    jsonMap.put("cardinalityPrecisionThreshold", this.cardinalityPrecisionThreshold);
    jsonMap.put("timeoutMs", this.timeoutMs);
    return jsonMap;
  }

  /**
   * Each key must be present with a Number value, because a missing key makes the unboxing call
   * throw NullPointerException. The threshold is narrowed with intValue, and all values pass
   * through the Builder checks, so an out-of-range value throws IllegalArgumentException.
   */
  public static QueryOptions fromJsonMap(Map<String, Object> jsonMap) {
    long dataLimitInBytes = ((Number) jsonMap.get("dataLimitInBytes")).longValue();
    int cardinalityPrecisionThreshold = ((Number) jsonMap.get("cardinalityPrecisionThreshold")).intValue();
    long timeoutMs = ((Number) jsonMap.get("timeoutMs")).longValue();

    return builder().dataLimitInBytes(dataLimitInBytes)
            .cardinalityPrecisionThreshold(cardinalityPrecisionThreshold)
            .timeoutMs(timeoutMs).build();
  }
}
