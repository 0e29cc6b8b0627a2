package com.talsatra.dl.experimental.cfg;

import com.google.common.base.Preconditions;

import java.util.Map;
import java.util.Set;

/**
 * Describes the concurrency control settings used for updates of an entity.
 */
public class PersistenceCfg {
  private final Map<String, PersistenceFieldCfg> fieldCfgs;
  private final ConcurrencyControlType concurrencyControl;
  private final Map<String, Set<String>> consistentFieldSets;

  /**
   * All three arguments must be non-null, or checkNotNull throws NullPointerException. The maps
   * are kept as given, not copied, so later changes to them show through the getters.
   */
  public PersistenceCfg(Map<String, PersistenceFieldCfg> fieldCfgs,
      ConcurrencyControlType concurrencyControl,
      Map<String, Set<String>> consistentFieldSets) {
    this.fieldCfgs = Preconditions.checkNotNull(fieldCfgs);
    this.concurrencyControl = Preconditions.checkNotNull(concurrencyControl);
    // Nothing checks consistentFieldSets against concurrencyControl, and an empty map is accepted.
    this.consistentFieldSets = Preconditions.checkNotNull(consistentFieldSets);
  }

  /**
   * Map of field name -> field cfg.
   */
  public Map<String, PersistenceFieldCfg> getFieldCfgs() {
    return fieldCfgs;
  }

  public ConcurrencyControlType getConcurrencyControl() {
    return concurrencyControl;
  }

  /**
   * The field sets that must be consistent with one another. The keys of the map are the names of consistency groups
   * and the values are the field names that must be consistent with one another.
   */
  public Map<String, Set<String>> getConsistentFieldSets() {
    return consistentFieldSets;
  }

}
