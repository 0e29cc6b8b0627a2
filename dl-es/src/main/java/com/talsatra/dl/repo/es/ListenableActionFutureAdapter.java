/*
 * Wraps an Elasticsearch ListenableActionFuture so that callers can use it as a Guava
 * ListenableFuture. Runnables passed to addListener are queued in an ExecutionList. The
 * constructor hooks an ActionListener onto the wrapped future that runs that list once the future
 * either succeeds or fails. The rest of the Future methods delegate straight to the wrapped
 * future.
 */
package com.talsatra.dl.repo.es;

import com.google.common.util.concurrent.ExecutionList;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.support.ListenableActionFuture;

/**
 * Adapts a ListenableActionFuture to ListenableFuture.
 *
 *
 * @param <V> result type returned by this future's {@code get} method
 */
public class ListenableActionFutureAdapter<V> implements ListenableFuture<V> {

  /**
   * Guava's ExecutionList runs each added runnable once, on its executor; runnables added after
   * execute() has run are started immediately, so late listeners still fire.
   */
  private final ExecutionList executionList = new ExecutionList();
  private final ListenableActionFuture<V> esFuture;

  /**
   * Construct an adapter with the specified esFuture.
   *
   * @param esFuture the future to adapt
   */
  public ListenableActionFutureAdapter(final ListenableActionFuture<V> esFuture) {
    this.esFuture = Objects.requireNonNull(esFuture);
    this.esFuture.addListener(new ActionListener<V>() {
      @Override
      public void onResponse(final V response) {
        executionList.execute();
      }

      @Override
      public void onFailure(final Exception e) {
        executionList.execute();
      }
    });
  }

  @Override
  public void addListener(final Runnable listener, final Executor executor) {
    executionList.add(listener, executor);
  }

  @Override
  public boolean cancel(final boolean mayInterruptIfRunning) {
    return esFuture.cancel(mayInterruptIfRunning);
  }

  @Override
  public boolean isCancelled() {
    return esFuture.isCancelled();
  }

  @Override
  public boolean isDone() {
    return esFuture.isDone();
  }

  @Override
  public V get() throws InterruptedException, ExecutionException {
    return esFuture.get();
  }

  @Override
  public V get(final long timeout, final TimeUnit unit)
      throws InterruptedException, ExecutionException, TimeoutException {
    return esFuture.get(timeout, unit);
  }

  @Override
  public String toString() {
    return "ListenableActionFutureAdapter{" + esFuture.toString() + "}";
  }

}
