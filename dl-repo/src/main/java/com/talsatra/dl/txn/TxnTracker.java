package com.talsatra.dl.txn;

import java.util.List;

/**
 * getTxns signals a start id it cannot serve with TxnIdOutOfTrackedRangeException. That
 * exception's min and max accessors give the ids still available.
 */
public interface TxnTracker {
	public long getMaxTxnId();

	/**
	 * Returns chain of {@link TxnMetadata} sorted by ascending
	 * TxnId starting with minTxnId.  That means if minTxnId == 1
	 * then the first element in the returned collection is txn
	 * with id 1 (and so forth).
	 * [minTxnId, minTxnId+maxCount]
	 */
	@SuppressWarnings ("unchecked")
	public List<TxnMetadata<Object, Object>> getTxns(long minTxnId, int maxCount)
			throws TxnIdOutOfTrackedRangeException;

	public boolean supportsAppend();

	/**
	 * Instead of having appendTxns append 1 to many TxnMetadata this will
	 * only append the final object in the chain.  This is OK because
	 * when there are multiple objects in the chain they are only
	 * added as a group by a single operation context, therefore to prevent
	 * collisions in txnId once the chain is built it can only be added
	 * as a group.
	 * <p>
	 * Why bother to have a chain of TxnMetadata and not just one big TxnMetadata
	 * with a 1-n many list of operations?  Because when clients are pulling
	 * metadata from this thing, it makes sense to scope it to the grander operation
	 * applied to the Repository as a whole (whereas each member of the TxnMetadata
	 * is used during the operation when /it/ occurs.  Got it?
	 */
	@SuppressWarnings ("unchecked")
	public void appendTxns(List<TxnMetadata<Object, Object>> segment);

	public int getMaxStoredTxns();
}
