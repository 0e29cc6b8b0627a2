/*
 * Specializes the generic entity builder to Appian Datatype so callers can build an
 * Entity<Datatype> in one call.
 */
package com.talsatra.dl.repo.cdt;

import com.talsatra.dl.repo.Entity;
import com.talsatra.dl.repo.EntityImpl;
import com.talsatra.dl.repo.PersistenceMetadata;
import com.appiancorp.suiteapi.type.Datatype;

public class CdtEntityBuilder extends EntityImpl.Builder<Datatype> {

  protected CdtEntityBuilder() {
    super();
  }

  public static CdtEntityBuilder make() {
    return new CdtEntityBuilder();
  }

  /**
   * Each call uses a fresh builder, so no builder state carries over between calls.
   */
  public static Entity<Datatype> entity(final Datatype dt, final PersistenceMetadata md) {
    return make().type(dt).md(md).build();
  }
}
