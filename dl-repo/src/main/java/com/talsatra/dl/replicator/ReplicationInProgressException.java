/*
 * Checked exception, declared by Sink.lockForReplication, that carries a ReplicationState;
 * toString adds that state after the usual class and message text.
 */
package com.talsatra.dl.replicator;

public class ReplicationInProgressException extends Exception {

  private static final long serialVersionUID = 1L;

  private final ReplicationState state;

  public ReplicationInProgressException(ReplicationState state) {
    this.state = state;
  }

  public ReplicationInProgressException(ReplicationState state, Throwable cause) {
    super(cause);
    this.state = state;
  }

  public ReplicationState getState() {
    return state;
  }

  @Override
  public String toString() {
    return super.toString() + ": " + state;
  }

}
