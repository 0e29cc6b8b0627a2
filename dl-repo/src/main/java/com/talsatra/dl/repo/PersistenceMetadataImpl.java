/*
 * Immutable persistence settings for one stored type: the id and version property names, whether
 * the repo generates them, a deletion TTL in milliseconds and a map of text properties. A Builder
 * gathers the values, either from scratch or copied from another PersistenceMetadata, and build()
 * freezes them. toJsonMap and fromJsonMap convert to and from a map keyed by the Field constant
 * names, and equivalence() compares two instances through that map.
 */
package com.talsatra.dl.repo;

import com.google.common.base.Equivalence;
import com.google.common.base.Objects;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class PersistenceMetadataImpl implements PersistenceMetadata {

  private final String idPropertyName;
  private final boolean isGeneratedId;

  private final String versionPropertyName;
  private final boolean isGeneratedVersion;

  private final long ttlMsBeforeDeletion;

  private final Map<String, String> textFields;

  private PersistenceMetadataImpl(final Builder builder) {
    this.idPropertyName = builder.idPropertyName;
    this.isGeneratedId = builder.isGeneratedId;
    this.versionPropertyName = builder.versionPropertyName;
    this.isGeneratedVersion = builder.isGeneratedVersion;
    this.ttlMsBeforeDeletion = builder.ttlMsBeforeDeletion;
    // Throws NullPointerException if any text field key or value is null, since ImmutableMap
    // rejects nulls; insertion order from the builder is kept.
    this.textFields = ImmutableMap.copyOf(builder.textFields);
  }

  public static Builder builder(final PersistenceMetadata md) {
    return new Builder(md);
  }

  public static Builder builder() {
    return new Builder();
  }

  public static class Builder {
    private String idPropertyName;
    private boolean isGeneratedId;
    private String versionPropertyName;
    private boolean isGeneratedVersion;
    /**
     * Zero, the default, turns automatic deletion off; see isAutomaticDeletionEnabled.
     */
    private long ttlMsBeforeDeletion = 0L;

    private Map<String, String> textFields = new LinkedHashMap<>();

    private Builder() {
    }

    /**
     * Copies the stored properties of md as the starting point; setters called afterwards override
     * single values, and addTextField adds to or replaces the copied text entries.
     */
    public Builder(final PersistenceMetadata md) {
      this.idPropertyName = md.getIdPropertyName();
      this.isGeneratedId = md.isGeneratedId();
      this.versionPropertyName = md.getVersionPropertyName();
      this.isGeneratedVersion = md.isGeneratedVersion();
      this.ttlMsBeforeDeletion = md.getTtlMsBeforeDeletion();
      this.textFields.putAll(md.getTextProperties());
    }

    public Builder idPropertyName(final String idPropertyName) {
      this.idPropertyName = idPropertyName;
      return this;
    }

    public Builder isGeneratedId(final boolean isGeneratedId) {
      this.isGeneratedId = isGeneratedId;
      return this;
    }

    public Builder versionPropertyName(final String versionPropertyName) {
      this.versionPropertyName = versionPropertyName;
      return this;
    }

    public Builder isGeneratedVersion(final boolean isGeneratedVersion) {
      this.isGeneratedVersion = isGeneratedVersion;
      return this;
    }

    public Builder ttlBeforeDeletion(final long ttlBeforeDeletion, final TimeUnit ttlUnit) {
      // Converts to milliseconds, e.g. (2, TimeUnit.HOURS) stores 7,200,000; TimeUnit.toMillis
      // saturates at Long.MAX_VALUE instead of overflowing.
      this.ttlMsBeforeDeletion = ttlUnit.toMillis(ttlBeforeDeletion);
      return this;
    }

    public Builder ttlMsBeforeDeletion(final long ttlMsBeforeDeletion) {
      this.ttlMsBeforeDeletion = ttlMsBeforeDeletion;
      return this;
    }

    public Builder addTextField(final String textField, final String settingsKey) {
      // A repeated textField key replaces the earlier settings key and keeps its original position
      // in the map.
      this.textFields.put(textField, settingsKey);
      return this;
    }

    public PersistenceMetadataImpl build() {
      return new PersistenceMetadataImpl(this);
    }

  }

  @Override
  public String getIdPropertyName() {
    return this.idPropertyName;
  }

  @Override
  public long getTtlMsBeforeDeletion() {
    return this.ttlMsBeforeDeletion;
  }

  @Override
  public boolean isAutomaticDeletionEnabled() {
    // Any TTL of zero or below disables deletion, so 0 and -1 both return false.
    return this.ttlMsBeforeDeletion > 0L;
  }

  @Override
  public boolean isGeneratedId() {
    return this.isGeneratedId;
  }

  @Override
  public String getVersionPropertyName() {
    return this.versionPropertyName;
  }

  @Override
  public boolean isVersioned() {
    // Versioning is inferred from the name alone: null or "" means not versioned, whatever
    // isGeneratedVersion says.
    return !Strings.isNullOrEmpty(this.versionPropertyName);
  }

  @Override
  public boolean isGeneratedVersion() {
    return this.isGeneratedVersion;
  }

  @Override
  public Map<String, String> getTextProperties() {
    return this.textFields;
  }

  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder();
    sb.append("PersistenceMetadataImpl{idPropName=").append(this.idPropertyName).append(", isGeneratedId=").append(this.isGeneratedId)
    .append(", versionPropName=").append(this.versionPropertyName).append(", isGeneratedVersion=").append(this.isGeneratedVersion)
    .append(", ttlMsBeforeDeletion=").append(this.ttlMsBeforeDeletion);
    if (!this.textFields.isEmpty()) {
      sb.append(", textFields=").append(this.textFields);
    }
    sb.append("}");
    return sb.toString();
  }

  /**
   * Constant names double as the keys of the JSON map, so renaming one changes the format that
   * fromJsonMap reads.
   */
  enum Field {
    idPropertyName, isGeneratedId, versionPropertyName, isGeneratedVersion, ttlMsBeforeDeletion, textFields;
  }

  private Object getFieldValue(final Field f) {
    switch (f) {
    case idPropertyName:
      return this.getIdPropertyName();
    case isGeneratedId:
      return this.isGeneratedId();
    case versionPropertyName:
      return this.getVersionPropertyName();
    case isGeneratedVersion:
      return this.isGeneratedVersion;
    case ttlMsBeforeDeletion:
      return this.getTtlMsBeforeDeletion();
    case textFields:
      return this.getTextProperties();
    }
    // Not reached for the current constants; a new constant without a case here fails at runtime
    // with its name as the message.
    throw new IllegalStateException(f + "");
  }

  @Override
  public Map<String, Object> toJsonMap() {
    final ImmutableMap.Builder<String, Object> builder = ImmutableMap.builder();
    // Entries follow the Field declaration order; only the two String names can be null and are
    // then left out, since the booleans and TTL are boxed and textFields is never null.
    for (final Field f : Field.values()) {
      final Object fieldValue = getFieldValue(f);
      if (fieldValue != null) {
        builder.put(f.name(), fieldValue);
      }
    }
    return builder.build();
  }

  public static PersistenceMetadata fromJsonMap(final Map<String, Object> json) {
    final Builder builder = PersistenceMetadataImpl.builder();
	// Each key must be a Field constant name, or Field.valueOf throws IllegalArgumentException;
	// keys absent from the map keep the builder defaults (null names, false flags, TTL 0, no text
	// fields).
	json.forEach((k, v) -> {
      switch (Field.valueOf(k)) {
      case idPropertyName:
        builder.idPropertyName((String) v);
        break;
      case isGeneratedId:
        builder.isGeneratedId((Boolean) v);
        break;
      case versionPropertyName:
        builder.versionPropertyName((String) v);
        break;
      case isGeneratedVersion:
        builder.isGeneratedVersion((Boolean) v);
        break;
      case ttlMsBeforeDeletion:
        // Accepts Integer or Long for the TTL and widens an Integer to long; any other numeric
        // type fails the cast.
        builder.ttlMsBeforeDeletion((v instanceof Integer) ? (Integer) v : (Long) v);
        break;
      case textFields:
        ((Map<String, String>) v).forEach((key, value) -> builder.textFields.put(key, value));
        break;
      }	
    });
    return builder.build();
  }

  public static Equivalence<PersistenceMetadataImpl> equivalence() {
    return new Equivalence<PersistenceMetadataImpl>() {
      @Override
      protected boolean doEquivalent(final PersistenceMetadataImpl lhs, final PersistenceMetadataImpl rhs) {
        // Two instances are equivalent when their JSON maps are equal, which compares all six
        // fields by value; map equality ignores entry order.
        return Objects.equal(lhs.toJsonMap(), rhs.toJsonMap());
      }

      @Override
      protected int doHash(final PersistenceMetadataImpl t) {
        // Hashes the same map that doEquivalent compares, which keeps hash and equivalence
        // consistent.
        return t.toJsonMap().hashCode();
      }
    };
  }

}
