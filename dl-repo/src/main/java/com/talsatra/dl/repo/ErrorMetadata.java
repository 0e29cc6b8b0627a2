package com.talsatra.dl.repo;

/**
 * Why one item of a bulk operation failed: an error code (may be null) and a message.
 */
public final class ErrorMetadata {

  private final String errorCode;
  private final String message;

  public ErrorMetadata(String errorCode, String message) {
    this.errorCode = errorCode;
    this.message = message;
  }

  @Override
  public String toString() {
    return "{errorCode=" + errorCode + ", message=" + message + "}";
  }
}
