package com.talsatra.dl.repo;

/**
 * A mod that could not be persisted, with the store's error code (may be null) and message.
 */
public class FailedMod {

  private final Mod<?, ?, ?> mod;
  private final String errorCode;
  private final String message;

  public FailedMod(Mod<?, ?, ?> mod, String errorCode, String message) {
    this.mod = mod;
    this.errorCode = errorCode;
    this.message = message;
  }

  public Mod<?, ?, ?> getMod() {
    return mod;
  }

  public String getErrorCode() {
    return errorCode;
  }

  @Override
  public String toString() {
    return "FailedMod{mod=" + mod + ", errorCode=" + errorCode + ", message=" + message + "}";
  }
}
