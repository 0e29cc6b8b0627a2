package com.talsatra.dl.replicator;

import com.talsatra.dl.txn.TxnTracker;

import java.util.List;

public interface Source extends TxnTracker {

  /*
   * Note: we configure 2 separate batch sizes here: one for processing the transactions and one for loading
   * the individual entities associated with them.  This allows us to tune the size of
   * each transaction independently of how many individual entities we load at once.
   */

  String getKey();

  /**
   * Transactions per batch, independent of each loader's getLoadingBatchSize.
   */
  int getTxnsBatchSize();

  List<Loader<Object, Object, Object>> getLoaders();

  /**
   * Returns the last transaction id of the contiguous run that starts right after
   * replicatedTxnId in syncRepTxIds.
   * e.g. assuming 
   * <li> replicatedTxnId = 5 </li>
   * <li> syncRepTxIds = (6,7,8,10,11). </li>
   * Then, the method would return 8 since, 
   * <br> next transactions to be replicated should be from 9 to the next
   * <br> what is available in syncRepTxIds.
   *
   * @param replicatedTxnId
   * @param syncRepTxIds
   * @return last transaction id that needs no further replication
   */
  default long getNextTxnToReplicate(long replicatedTxnId, List<Long> syncRepTxIds) {
    // With 5 and (6,7,8,10,11) this returns 8. An empty list, or a first id other than 6, returns
    // 5; (6,6,7) returns 6.
    long toReplicate = replicatedTxnId; // Start from committed txn
    for (Long txId : syncRepTxIds) {
      // txId unboxes here, so a null element throws NullPointerException.
      if (txId != toReplicate + 1) {
        // ids are expected in sorted order, so stop at the first gap
        break;
      } else {
        toReplicate = txId;
      }
    }
    return toReplicate;
  }

}
