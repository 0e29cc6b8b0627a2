package com.talsatra.dl.repo;

import java.util.Objects;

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

  public String getErrorCode() {
    return errorCode;
  }

  public String getMessage() {
    return message;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (!(obj instanceof ErrorMetadata)) {
      return false;
    }
    ErrorMetadata other = (ErrorMetadata) obj;
    return Objects.equals(errorCode, other.errorCode) && Objects.equals(message, other.message);
  }

  @Override
  public int hashCode() {
    return Objects.hash(errorCode, message);
  }

  @Override
  public String toString() {
    return "{errorCode=" + errorCode + ", message=" + message + "}";
  }
}
