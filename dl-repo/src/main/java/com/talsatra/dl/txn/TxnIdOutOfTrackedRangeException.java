/*
 * Checked exception carrying the transaction id a caller asked for, together with the lowest and
 * highest ids still tracked, so the caller can learn which window it may query. It is built either
 * from three longs or by parsing one comma-separated string, and toString prints all three values
 * followed by the message when one is present.
 */
package com.talsatra.dl.txn;

import com.google.common.base.Splitter;

import java.util.Iterator;

/**
 * Adds the ability to tell the user the range that is avail for them
 * to query
 */
public class TxnIdOutOfTrackedRangeException extends Exception {
	private static final long serialVersionUID = 1L;

	private final long requestedMinTxnId;
	private final long minAvailableTxnId;
	private final long maxAvailableTxnId;

	public TxnIdOutOfTrackedRangeException(long requestedMinTxnId, long minAvailableTxnId, long maxAvailableTxnId) {
		this.requestedMinTxnId = requestedMinTxnId;
		this.minAvailableTxnId = minAvailableTxnId;
		this.maxAvailableTxnId = maxAvailableTxnId;
	}

	/**
	 * Expects at least three comma-separated longs in the order requested, min available, max
	 * available, such as "7,10,50"; fewer parts throw NoSuchElementException, non-numeric parts
	 * throw NumberFormatException, and extra parts are ignored.
	 */
	public TxnIdOutOfTrackedRangeException(String txnIdsStr) {
		final Iterator<String> iter = Splitter.on(',').split(txnIdsStr).iterator();
		this.requestedMinTxnId = Long.valueOf(iter.next());
		this.minAvailableTxnId = Long.valueOf(iter.next());
		this.maxAvailableTxnId = Long.valueOf(iter.next());
	}

	public long getRequestedMinTxnId() {
		return requestedMinTxnId;
	}

	public long getMinAvailableTxnId() {
		return minAvailableTxnId;
	}

	public long getMaxAvailableTxnId() {
		return maxAvailableTxnId;
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		sb.append(this.getClass().getName())
				.append("[requestedMinTxnId=")
				.append(requestedMinTxnId)
				.append(", minAvailableTxnId=")
				.append(minAvailableTxnId)
				.append(", maxAvailableTxnId=")
				.append(maxAvailableTxnId)
				.append("]");
		final String message = getLocalizedMessage();
		if (message != null) {
			sb.append(": ")
				.append(message);
		}
		return sb.toString();
	}
}
