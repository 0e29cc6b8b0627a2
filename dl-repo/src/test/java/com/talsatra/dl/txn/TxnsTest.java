/*
 * Checks how Txns folds several transactions into upserted and deleted references: a1 is upserted
 * and then deleted, b1 is deleted and then upserted, and a2 is upserted and then deleted in a
 * later transaction.
 */
package com.talsatra.dl.txn;

import static org.junit.Assert.assertEquals;

import com.talsatra.dl.repo.TypedRef;
import com.talsatra.dl.repo.TypedRefImpl;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.sql.Timestamp;

import org.junit.Test;

public class TxnsTest {

  private static TypedRef<String, Integer> ref(String type, int id) {
    return new TypedRefImpl<>(type, id, type + id);
  }

  @SafeVarargs
  private static TxnOp<String, Integer> op(TxnOpType type, TypedRef<String, Integer>... refs) {
    return new TxnOpImpl<>(type, ImmutableSet.copyOf(refs));
  }

  @SafeVarargs
  private static TxnMetadata<String, Integer> txn(long id, TxnOp<String, Integer>... ops) {
    return new TxnMetadataImpl<>(id, new Timestamp(id), ImmutableList.copyOf(ops));
  }

  @Test
  public void upsertedAndDeletedIds() {
    TypedRef<String, Integer> a1 = ref("A", 1), a2 = ref("A", 2), b1 = ref("B", 1);
    TxnMetadata<String, Integer> t1 = txn(1, op(TxnOpType.UPSERT, a1, a2), op(TxnOpType.DELETE, b1));
    TxnMetadata<String, Integer> t2 = txn(2, op(TxnOpType.DELETE, a1), op(TxnOpType.UPSERT, b1));
    TxnMetadata<String, Integer> t3 = txn(3, op(TxnOpType.DELETE, a2));

    // Only this list comparison depends on order: a1 drops out because t2 deletes it, while b1,
    // upserted again in t2, stays.
    assertEquals(ImmutableList.of(a2, b1), ImmutableList.copyOf(Txns.getUpsertedIds(t1, t2)));
    // b1 still counts as deleted although t2 upserts it again.
    assertEquals(ImmutableSet.of(b1, a1), Txns.getDeletedIds(t1, t2));
    // Type A keeps an entry, with an empty set, once t3 deletes a2.
    assertEquals(ImmutableMap.of("A", ImmutableSet.of(), "B", ImmutableSet.of(b1)), Txns.getUpsertedIdsByType(t1, t2, t3));
    assertEquals(ImmutableMap.of("B", ImmutableSet.of(b1), "A", ImmutableSet.of(a1, a2)), Txns.getDeletedIdsByType(t1, t2, t3));
  }
}
