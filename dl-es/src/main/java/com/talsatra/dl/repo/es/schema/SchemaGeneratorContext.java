/*
 * Carries what a mapping call needs: the datatype provider, the persistence-metadata provider and,
 * when a nested field is being mapped, the enclosing datatype and field name. Instances are made
 * through Builder. The copying builder lets a caller derive a child context with dtAndField set
 * while keeping the same providers. StringSchemaGenerator reads that datatype and field to choose
 * between text and keyword.
 */
package com.talsatra.dl.repo.es.schema;

import com.talsatra.dl.cdt.InMemoryExtendedDataTypeProvider;
import com.talsatra.dl.repo.cdt.CdtPersistenceMetadataProvider;
import com.appiancorp.suiteapi.type.Datatype;

import java.util.Objects;
import java.util.Optional;

public class SchemaGeneratorContext {

  private final InMemoryExtendedDataTypeProvider dtProvider;
  private final CdtPersistenceMetadataProvider persistenceMdProvider;
  /**
   * Empty unless the builder's dtAndField was called; that method sets dt and dtField together, so
   * both are present or neither.
   */
  private final Optional<Datatype> dt;
  private final Optional<String> dtField;

  private SchemaGeneratorContext(Builder b) {
    // Both providers must be non-null, so build throws NullPointerException here rather than at
    // first use during mapping.
    this.dtProvider = Objects.requireNonNull(b.dtProvider);
    this.persistenceMdProvider = Objects.requireNonNull(b.persistenceMdProvider);
    this.dt = b.dt;
    this.dtField = b.dtField;
  }

  public static Builder builder(InMemoryExtendedDataTypeProvider dtProvider, CdtPersistenceMetadataProvider persistenceMdProvider) {
    return new Builder(dtProvider, persistenceMdProvider);
  }

  public static Builder builder(SchemaGeneratorContext ctx) {
    return new Builder(ctx);
  }

  public static class Builder {
    private InMemoryExtendedDataTypeProvider dtProvider;
    private CdtPersistenceMetadataProvider persistenceMdProvider;
    private Optional<Datatype> dt = Optional.empty();
    private Optional<String> dtField = Optional.empty();

    private Builder(InMemoryExtendedDataTypeProvider dtProvider, CdtPersistenceMetadataProvider persistenceMdProvider) {
      this.dtProvider = dtProvider;
      this.persistenceMdProvider = persistenceMdProvider;
    }

    /**
     * Starts from all four values of ctx; a following dtAndField replaces only the datatype and
     * field, leaving ctx itself unchanged.
     */
    private Builder(SchemaGeneratorContext ctx) {
      this.dtProvider = ctx.getDtProvider();
      this.persistenceMdProvider = ctx.getPersistenceMdProvider();
      this.dt = ctx.dt;
      this.dtField = ctx.dtField;
    }

    /**
     * Optional.of rejects null, so passing a null datatype or field name throws
     * NullPointerException.
     */
    public Builder dtAndField(Datatype dt, String dtField) {
      this.dt = Optional.of(dt);
      this.dtField = Optional.of(dtField);
      return this;
    }

    public SchemaGeneratorContext build() {
      return new SchemaGeneratorContext(this);
    }
  }

  public InMemoryExtendedDataTypeProvider getDtProvider() {
    return dtProvider;
  }

  public CdtPersistenceMetadataProvider getPersistenceMdProvider() {
    return persistenceMdProvider;
  }

  public Optional<Datatype> getDt() {
    return dt;
  }

  public Optional<String> getDtField() {
    return dtField;
  }

  /**
   * Only the datatype and field appear; the providers are left out.
   */
  @Override
  public String toString() {
    return "SchemaGeneratorContext{" +
        "dt=" + dt +
        ", dtField=" + dtField +
        '}';
  }
}
