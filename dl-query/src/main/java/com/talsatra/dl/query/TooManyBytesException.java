/*
 * Unchecked exception that records a configured byte limit and the measured byte count.
 */
package com.talsatra.dl.query;

/**
 * Thrown when a query's data limit is exceeded.
 */
public class TooManyBytesException extends RuntimeException
{
  private static final long serialVersionUID = 1L;

  private final long limitNumBytes;
  private final long actualNumBytes;

  /**
   * No message is passed to the superclass, so getMessage returns null and only toString reports
   * the two counts.
   */
  public TooManyBytesException(long limitNumBytes, long actualNumBytes)
  {
    this.limitNumBytes = limitNumBytes;
    this.actualNumBytes = actualNumBytes;
  }

  public long getLimitNumBytes()
  {
    return limitNumBytes;
  }

  public long getActualNumBytes()
  {
    return actualNumBytes;
  }

  @Override
  public String toString()
  {
    return "TooManyBytesException{" +
            "limitNumBytes=" + limitNumBytes +
            ", actualNumBytes=" + actualNumBytes +
            '}';
  }
}
