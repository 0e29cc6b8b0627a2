/*
 * Persister decorator that forwards every call to a wrapped Persister with the same arguments and
 * returns its result. TimingPersister builds on it by overriding some of these methods.
 */
package com.talsatra.dl.replicator;

import com.google.common.collect.ForwardingObject;

import java.util.List;
import java.util.Objects;
import java.util.Set;

public class SimpleForwardingPersister<T, V, I> extends ForwardingObject implements Persister<T, V, I> {

  private final Persister<T, V, I> delegate;

  /**
   * A null delegate throws NullPointerException here, so later calls never see null.
   */
  public SimpleForwardingPersister(Persister<T, V, I> delegate) {
    this.delegate = Objects.requireNonNull(delegate);
  }

  /**
   * Lets ForwardingObject's toString show the wrapped persister's toString.
   */
  @Override
  protected Object delegate() {
    return delegate;
  }

  @Override
  public boolean supports(Object type) {
    return delegate.supports(type);
  }

  @Override
  public void deleteDataOfType(Set<T> types, ReplicationAction action) {
    delegate.deleteDataOfType(types, action);
  }

  @Override
  public void delete(List<TxnIdAndTypedRef<T, I>> ids, ReplicationAction action) {
    delegate.delete(ids, action);
  }

  @Override
  public UpsertResponse<T, I> upsert(List<TxnIdAndValue<V>> values, ReplicationAction action) {
    return delegate.upsert(values, action);
  }

  @Override
  public UpsertAsyncResponse<T, I> upsertAsync(List<TxnIdAndValue<V>> values, ReplicationAction action) {
    return delegate.upsertAsync(values, action);
  }

}
