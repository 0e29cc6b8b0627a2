package com.talsatra.dl.replicator;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.Arrays;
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
    // value must be non-null; a null fails here with NullPointerException, so equals and
    // hashCode never see one.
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

  @Override
  public int hashCode() {
    return Objects.hash(txnId, value);
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    // Type arguments are erased at runtime, so pairs with the same id and value are equal whatever
    // their declared V.
    if (!(obj instanceof TxnIdAndValue)) {
      return false;
    }

    TxnIdAndValue<?> other = (TxnIdAndValue<?>) obj;
    return Objects.equals(txnId, other.txnId)
           && Objects.equals(value, other.value);
  }

  /**
   * Transform the given values to corresponding {@link TxnIdAndValue}s.
   *
   * @param <V> value type
   * @param txnId transaction id associated with each value
   * @param values values to transform
   * @return corresponding TxnIdAndValues
   */
  @SafeVarargs
  public static <V> List<TxnIdAndValue<V>> transform(
      long txnId,
      V ... values) {
    return transform(txnId, Arrays.asList(values));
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
    // Iterates values once to size the list and again to fill it, so values must be re-iterable; a
    // null element throws from the constructor.
    List<TxnIdAndValue<V>> result = Lists.newArrayListWithCapacity(Iterables.size(values));
    for (V value : values) {
      result.add(new TxnIdAndValue<V>(txnId, value));
    }
    return result;
  }
}
