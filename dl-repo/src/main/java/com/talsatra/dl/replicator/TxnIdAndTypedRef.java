package com.talsatra.dl.replicator;

import com.talsatra.dl.repo.TypedRef;
import com.google.common.base.Function;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * Couples together a transaction id and a typedRef.
 */
public class TxnIdAndTypedRef<T, I> {

  private final long txnId;
  private final TypedRef<T, I> typedRef;

  public TxnIdAndTypedRef(long txnId, TypedRef<T, I> typedRef) {
    this.txnId = txnId;
    // typedRef must be non-null; a null fails here with NullPointerException, so equals and
    // hashCode never see one.
    this.typedRef = Objects.requireNonNull(typedRef);
  }

  /**
   * @return transaction id
   */
  public long getTxnId() {
    return txnId;
  }

  /**
   * @return typedRef
   */
  public TypedRef<T, I> getTypedRef() {
    return typedRef;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("{txnId=").append(txnId).append(", ").append(typedRef).append("}");
    return sb.toString();
  }

  @Override
  public int hashCode() {
    // Hashes the same two fields that equals compares, so equal pairs share a hash and can serve
    // as map keys, as in the failed map of UpsertResult.
    return Objects.hash(txnId, typedRef);
  }

  @SuppressWarnings("unchecked")
  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    // Type arguments are erased at runtime, so pairs with the same id and ref are equal whatever
    // their declared T and I.
    if (!(obj instanceof TxnIdAndTypedRef)) {
      return false;
    }

    TxnIdAndTypedRef<?, ?> other = (TxnIdAndTypedRef<?, ?>) obj;
    return Objects.equals(txnId, other.txnId)
           && Objects.equals(typedRef, other.typedRef);
  }

  /**
   * Transform the given {@link TypedRef}s to corresponding {@link TxnIdAndTypedRef}s.
   *
   * @param <T> attribute type
   * @param <I> id type
   * @param txnId transaction id associated with each typedRef
   * @param refs typedRefs to transform
   * @return corresponding TxnIdAndTypedRefs
   */
  @SafeVarargs
  public static <T, I> List<TxnIdAndTypedRef<T, I>> transform(
      long txnId,
      TypedRef<T, I> ... refs) {
    return transform(txnId, Arrays.asList(refs));
  }

  /**
   * Transform the given {@link TypedRef}s to corresponding {@link TxnIdAndTypedRef}s.
   *
   * @param <T> attribute type
   * @param <I> id type
   * @param txnId transaction id associated with each typedRef
   * @param refs typedRefs to transform
   * @return corresponding TxnIdAndTypedRefs
   */
  public static <T, I> List<TxnIdAndTypedRef<T, I>> transform(
      long txnId,
      Iterable<TypedRef<T, I>> refs) {
    // Iterates refs once to size the list and again to fill it, so refs must be re-iterable; a
    // null element throws from the constructor.
    List<TxnIdAndTypedRef<T, I>> result = Lists.newArrayListWithCapacity(Iterables.size(refs));
    for (TypedRef<T, I> ref : refs) {
      result.add(new TxnIdAndTypedRef<T, I>(txnId, ref));
    }
    return result;
  }

  @SuppressWarnings("rawtypes")
  private static Function<TxnIdAndTypedRef, TypedRef> selectTypedRef =
      new Function<TxnIdAndTypedRef, TypedRef>() {
        @Override
        public TypedRef apply(TxnIdAndTypedRef input) {
          return input.getTypedRef();
        }
      };

  /**
   * Function for selecting the typedRef out of a {@link TxnIdAndTypedRef}.
   *
   * @param <T> attribute type
   * @param <I> id type
   * @return function for selecting the typedRef out of a TxnIdAndTypedRef
   */
  @SuppressWarnings("unchecked")
  public static <T, I>
         Function<TxnIdAndTypedRef<T, I>, TypedRef<T, I>> selectTypedRef() {
    // One stateless instance serves every T and I; this cast only changes the static type.
    return (Function<TxnIdAndTypedRef<T, I>, TypedRef<T, I>>) (Function<?, ?>) selectTypedRef;
  }
}
