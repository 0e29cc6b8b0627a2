/*
 * Turns each Elasticsearch document field of one search hit into a projection value: the hit's
 * version replaces the version property when overwriting is enabled, fields lying under a list in
 * the source datatype keep all values, and other fields keep one value.
 */
package com.talsatra.dl.repo.es;

import com.talsatra.dl.cdt.Datatypes;
import com.talsatra.dl.repo.PersistenceMetadata;
import com.appiancorp.suiteapi.type.Datatype;
import com.appiancorp.type.ExtendedDataTypeProvider;
import com.google.common.base.Function;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import org.elasticsearch.common.document.DocumentField;
import org.elasticsearch.search.SearchHit;

/**
 * Extracts projection values.
 */
class SearchHitFieldProjectionValueExtractor implements Function<DocumentField, Object> {
  private final PersistenceMetadata md;
  private final boolean overwriteVersionField;
  private final long version;
  private final Datatype fromDt;
  private final ExtendedDataTypeProvider dtProvider;

  SearchHitFieldProjectionValueExtractor(PersistenceMetadata md, boolean overwriteVersionField, SearchHit searchHit, Datatype fromDt,
      ExtendedDataTypeProvider dtProvider) {
    this.md = Preconditions.checkNotNull(md);
    this.overwriteVersionField = overwriteVersionField;
    // Read once here, so every field of this hit gets the same version.
    this.version = searchHit.getVersion();
    this.fromDt = Preconditions.checkNotNull(fromDt);
    this.dtProvider = Preconditions.checkNotNull(dtProvider);
  }

  @Override
  public Object apply(DocumentField hit) {
    // Objects.equal tolerates a null property name, which matches only a null field name.
    if (overwriteVersionField && Objects.equal(md.getVersionPropertyName(), hit.getName())) {
      return version;
    }
    // The path is checked against the source datatype.
    if (Datatypes.isDescendantOfList(fromDt.getId(), hit.getName(), dtProvider)) {
      return hit.getValues();
    } else {
      return hit.getValue();
    }
  }
}
