package com.talsatra.dl.repo;

import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * Thrown when a persist did not complete: each mod of the request is reported as failed,
 * unexecuted or successful. The message lists the failed mods, whose messages hold the reasons.
 */
public class PersistException extends RuntimeException {
  private static final long serialVersionUID = 1L;

  private final ImmutableList<FailedMod> failedMods;
  private final ImmutableList<Mod> unexecutedMods;
  private final ImmutableList<Mod> successfulMods;

  public PersistException(List<FailedMod> failedMods, List<? extends Mod> unexecutedMods,
      List<? extends Mod> successfulMods) {
    this(failedMods, unexecutedMods, successfulMods, null);
  }

  public PersistException(List<FailedMod> failedMods, List<? extends Mod> unexecutedMods,
      List<? extends Mod> successfulMods, Throwable cause) {
    super("Failed mods: " + failedMods + " (unexecuted: " + unexecutedMods.size() + ", successful: "
        + successfulMods.size() + ")", cause);
    this.failedMods = ImmutableList.copyOf(failedMods);
    this.unexecutedMods = ImmutableList.copyOf(unexecutedMods);
    this.successfulMods = ImmutableList.copyOf(successfulMods);
  }

  public ImmutableList<FailedMod> getFailedMods() {
    return failedMods;
  }

  public ImmutableList<Mod> getUnexecutedMods() {
    return unexecutedMods;
  }

  public ImmutableList<Mod> getSuccessfulMods() {
    return successfulMods;
  }
}
