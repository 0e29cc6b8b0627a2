package com.talsatra.dl.replicator;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Objects;

/**
 * Couples together a transaction id and a value.
 */
public class TxnIdAndValue<V> {

  private final long txnId;
  private final V value;

  public TxnIdAndValue(long txnId, V value) {
    this.txnId = txnId;
    this.value = Objects.requireNonNull(value);
  }

  /**
   * @return transaction id
   */
  public long getTxnId() {
    return txnId;
  }

  /**
   * @return value
   */
  public V getValue() {
    return value;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("{txnId=").append(txnId).append(", ").append(value).append("}");
    return sb.toString();
  }

  /**
   * Transform the given values to corresponding {@link TxnIdAndValue}s.
   *
   * @param <V> value type
   * @param txnId transaction id associated with each value
   * @param values values to transform
   * @return corresponding TxnIdAndValues
   */
  public static <V> List<TxnIdAndValue<V>> transform(
      long txnId,
      Iterable<V> values) {
    List<TxnIdAndValue<V>> result = Lists.newArrayListWithCapacity(Iterables.size(values));
    for (V value : values) {
      result.add(new TxnIdAndValue<V>(txnId, value));
    }
    return result;
  }
}
