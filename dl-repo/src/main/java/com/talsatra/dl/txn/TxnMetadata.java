package com.talsatra.dl.txn;

import com.talsatra.dl.repo.TypedRef;

import java.sql.Timestamp;
import java.util.List;

/**
 * Holds the metadata for a chain of transaction operations
 */
public interface TxnMetadata<T,I> {
	public long getId();

	public Timestamp getTs();
	
	public List<TxnOp<T,I>> getOps();
	
	/**
	 * True only when a single op of that type holds the ref.
	 */
	public boolean containsRef(TxnOpType op, TypedRef<T, I> ref);
}
