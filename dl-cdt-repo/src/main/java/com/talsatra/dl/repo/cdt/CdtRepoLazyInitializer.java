package com.talsatra.dl.repo.cdt;

import com.talsatra.dl.core.base.CachedExceptionLazyInitializer;
import com.talsatra.dl.repo.Schema;
import com.appiancorp.suiteapi.type.Datatype;

import java.util.Collections;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;

/**
 * Lazily initializes a {@link CdtRepo} by registering the supplied schema with it
 * when {@link #initialize()} is called.
 * <p>
 * Exceptions thrown during initialization are cached only if their types are passed
 * as exceptions to cache to the constructor.
 */
public class CdtRepoLazyInitializer extends CachedExceptionLazyInitializer<CdtRepo> {

  private final CdtRepo repo;
  private final Supplier<Schema<Datatype>> schemaSupplier;

  public CdtRepoLazyInitializer(CdtRepo repo, Schema<Datatype> schema) {
    // Every initialize() call gets the same captured schema.
    this(repo, () -> schema);
  }

  public CdtRepoLazyInitializer(CdtRepo repo, Supplier<Schema<Datatype>> schemaSupplier) {
    // Defaults: no exception types are cached, the wait time is zero and the name prefix is empty.
    this(repo, schemaSupplier, Collections.emptySet(), 0, "");
  }

  /**
   * @param repo - the repo object to wrap
   * @param schemaSupplier - when {@link #initialize()} is called, this supplier is called to get the schema to register with the repo
   * @param exceptionsToCache - exceptions thrown by {@link #initialize()} of these types are cached
   * @param exceptionWaitTimeMs - wait time in milliseconds passed to the superclass for cached exceptions
   * @param threadNamePrefix - the prefix for the initializer's name
   */
  public CdtRepoLazyInitializer(CdtRepo repo,
      Supplier<Schema<Datatype>> schemaSupplier,
      Set<Class<? extends Exception>> exceptionsToCache,
      long exceptionWaitTimeMs,
      String threadNamePrefix) {
    // repo is null-checked inside the super call because super must run first. Example name:
    // prefix "dl-" and repo "orders" give "dl-CdtRepoLazyInitializer - orders".
    super(
        exceptionsToCache,
        exceptionWaitTimeMs,
        Objects.requireNonNull(threadNamePrefix) + CdtRepoLazyInitializer.class.getSimpleName() + " - " + Objects.requireNonNull(repo, "repo").getName());
    this.repo = repo;
    this.schemaSupplier = Objects.requireNonNull(schemaSupplier, "schemaSupplier");
  }

  @Override
  protected final CdtRepo initialize() {
    // The supplier is called on each initialize(). A null schema fails with a NullPointerException
    // before anything is registered.
    Schema<Datatype> schema = schemaSupplier.get();
    Objects.requireNonNull(schema, "schema");
    repo.registerSchema(schema);
    return repo;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("CdtRepoLazyInitializer{");
    // Only reports the state; it does not trigger initialization.
    sb.append(isInitialized() ? "initialized: " : "not initialized: ");
    sb.append(repo);
    sb.append("; schemaSupplier=").append(schemaSupplier);
    sb.append("}");
    return sb.toString();
  }
}
