/*
 * Persister decorator that times deleteDataOfType, delete and upsert on a stopwatch supplied by
 * the caller, and passes its other calls through unchanged.
 */
package com.talsatra.dl.replicator;

import com.talsatra.dl.core.base.Stopwatch;

import java.util.List;
import java.util.Objects;
import java.util.Set;

class TimingPersister<T, V, I> extends SimpleForwardingPersister<T, V, I> {

  private final Stopwatch sw;

  public TimingPersister(Persister<T, V, I> delegate, Stopwatch sw) {
    super(delegate);
    this.sw = Objects.requireNonNull(sw);
  }

  @Override
  public void deleteDataOfType(Set<T> types, ReplicationAction action) {
    // The started handle is closed on a normal return and on an exception alike.
    try (Stopwatch s = sw.start()) {
      super.deleteDataOfType(types, action);
    }
  }

  @Override
  public void delete(List<TxnIdAndTypedRef<T, I>> ids, ReplicationAction action) {
    try (Stopwatch s = sw.start()) {
      super.delete(ids, action);
    }
  }


  @Override
  public UpsertResponse<T, I> upsert(List<TxnIdAndValue<V>> values, ReplicationAction action) {
    // Returning inside the try closes the handle after the delegate's response has been computed.
    try (Stopwatch s = sw.start()) {
      return super.upsert(values, action);
    }
  }

}
