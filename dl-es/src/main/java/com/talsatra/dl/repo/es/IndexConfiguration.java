package com.talsatra.dl.repo.es;

/** Elastic Search index configuration. */
public enum IndexConfiguration {
  /** Index setting {@code max_terms_count}. */
  MAX_TERMS_COUNT("max_terms_count", 65536, 1),
  /** Index setting {@code max_analyzed_offset}. */
  MAX_ANALYZED_OFFSET("max_analyzed_offset", 1000000, 1);

  /**
   * This is the index setting name under which the value is applied.
   */
  private final String configurationKey;
  private final int defaultValue;
  private final int minValue;

  IndexConfiguration(String configurationKey, int defaultValue, int minValue) {
    this.configurationKey = configurationKey;
    this.defaultValue = defaultValue;
    this.minValue = minValue;
  }

  /** Gets key for which configuration value should be used. */
  public String getConfigurationKey() { return configurationKey; }

  /** Gets default value for this configuration entry. */
  public int getDefaultValue() { return defaultValue; }

  /** Gets minimal allowed value for this configuration entry. */
  public int getMinValue() { return minValue; }

  /**
   * Validate if configuration value is valid.
   * @param value configuration value.
   * @return true if greater or equal than min value, false otherwise
   */
  public boolean validate(int value) {
    // Only the lower bound is checked. For both entries 0 is rejected and 1 is accepted, and there
    // is no upper limit.
    return value >= minValue;
  }
}
