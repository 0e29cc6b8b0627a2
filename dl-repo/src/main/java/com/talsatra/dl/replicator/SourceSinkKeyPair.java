/*
 * Immutable pair of non-empty source and sink keys, used in ReplicationResult as the map key for
 * per-pair stats.
 */
package com.talsatra.dl.replicator;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.util.Objects;

public class SourceSinkKeyPair {

  private final String sourceKey;
  private final String sinkKey;

  /**
   * A null or empty key throws IllegalArgumentException, so every instance has both keys.
   */
  public SourceSinkKeyPair(String sourceKey, String sinkKey) {
    Preconditions.checkArgument(!Strings.isNullOrEmpty(sourceKey));
    Preconditions.checkArgument(!Strings.isNullOrEmpty(sinkKey));

    this.sourceKey = sourceKey;
    this.sinkKey = sinkKey;
  }

  public String getSourceKey() {
    return sourceKey;
  }

  public String getSinkKey() {
    return sinkKey;
  }

  /**
   * Renders as {source=>sink}; for example, keys a and b give {a=>b}.
   */
  @Override
  public String toString() {
    final StringBuilder builder = new StringBuilder();
    builder.append("{")
      .append(sourceKey).append("=>").append(sinkKey)
      .append("}");
    return builder.toString();
  }

  /**
   * Hashes the same two fields that equals compares, which keeps the pair usable as a hash key.
   */
  @Override
  public int hashCode() {
    return Objects.hash(sourceKey, sinkKey);
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    if (!(obj instanceof SourceSinkKeyPair)) {
      return false;
    }

    final SourceSinkKeyPair rhs = (SourceSinkKeyPair) obj;

    return (Objects.equals(sourceKey, rhs.sourceKey)
        && Objects.equals(sinkKey, rhs.sinkKey));
  }

}
