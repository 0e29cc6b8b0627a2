package com.talsatra.dl.repo;

import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * Thrown when a persist did not complete. The message lists the failed mods, whose messages hold
 * the reasons, and counts the unexecuted and successful ones.
 */
public class PersistException extends RuntimeException {
  private static final long serialVersionUID = 1L;

  private final ImmutableList<FailedMod> failedMods;

  public PersistException(List<FailedMod> failedMods, List<? extends Mod> unexecutedMods,
      List<? extends Mod> successfulMods) {
    this(failedMods, unexecutedMods, successfulMods, null);
  }

  public PersistException(List<FailedMod> failedMods, List<? extends Mod> unexecutedMods,
      List<? extends Mod> successfulMods, Throwable cause) {
    super("Failed mods: " + failedMods + " (unexecuted: " + unexecutedMods.size() + ", successful: "
        + successfulMods.size() + ")", cause);
    this.failedMods = ImmutableList.copyOf(failedMods);
  }

  public ImmutableList<FailedMod> getFailedMods() {
    return failedMods;
  }
}
