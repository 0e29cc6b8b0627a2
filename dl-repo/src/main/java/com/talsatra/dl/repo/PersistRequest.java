package com.talsatra.dl.repo;

import com.talsatra.dl.core.base.ToStringFunction;
import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * The mods to persist in one Repo.persist call, in order, with the write levels to apply.
 * Subclasses provide the builders.
 *
 * @param <T> type class; see {@link Repo}
 * @param <V> value class; see {@link Repo}
 * @param <I> id class; see {@link Repo}
 */
public abstract class PersistRequest<T, V, I> {

  private final ImmutableList<? extends Mod<T, V, I>> mods;
  private final WriteDurabilityLevel writeDurability;
  private final WriteVisibilityLevel writeVisibility;

  protected PersistRequest(List<? extends Mod<T, V, I>> mods, WriteDurabilityLevel writeDurability,
      WriteVisibilityLevel writeVisibility) {
    this.mods = ImmutableList.copyOf(mods);
    this.writeDurability = writeDurability;
    this.writeVisibility = writeVisibility;
  }

  public ImmutableList<? extends Mod<T, V, I>> getMods() {
    return mods;
  }

  public WriteDurabilityLevel getWriteDurability() {
    return writeDurability;
  }

  public WriteVisibilityLevel getWriteVisibility() {
    return writeVisibility;
  }

  /**
   * Shows at most the first 3 mods, then the total.
   */
  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder(getClass().getSimpleName());
    sb.append("{writeDurability=").append(writeDurability);
    sb.append(", writeVisibility=").append(writeVisibility);
    sb.append(", mods=");
    ToStringFunction.append(sb, mods, 3);
    sb.append("}");
    return sb.toString();
  }
}
