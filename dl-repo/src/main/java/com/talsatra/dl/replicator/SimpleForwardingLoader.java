/*
 * Loader decorator that passes every call unchanged to a wrapped Loader. Subclasses such as
 * TimingLoader override selected methods and call super to add behaviour around the delegate.
 */
package com.talsatra.dl.replicator;

import com.talsatra.dl.repo.TypedRef;
import com.google.common.collect.ForwardingObject;

import java.util.Iterator;
import java.util.Objects;
import java.util.Set;

public class SimpleForwardingLoader<T, V, I> extends ForwardingObject implements Loader<T, V, I> {

  private final Loader<T, V, I> delegate;

  /**
   * A null delegate is rejected with NullPointerException at construction.
   */
  public SimpleForwardingLoader(Loader<T, V, I> delegate) {
    this.delegate = Objects.requireNonNull(delegate);
  }

  /**
   * Supplies the delegate to ForwardingObject, whose toString reports the delegate's toString.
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
  public Set<T> getAllSupportedTypes() {
    return delegate.getAllSupportedTypes();
  }

  @Override
  public T getType() {
    return delegate.getType();
  }

  @Override
  public int getLoadingBatchSize() {
    return delegate.getLoadingBatchSize();
  }

  @Override
  public Iterator<V> getAll() {
    return delegate.getAll();
  }

  @Override
  public Iterator<V> get(Set<TypedRef<T, I>> ids) {
    return delegate.get(ids);
  }

  @Override
  public TypedRef<T, I> getTypedRef(V value) {
    return delegate.getTypedRef(value);
  }

}
