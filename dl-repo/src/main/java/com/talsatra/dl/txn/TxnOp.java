package com.talsatra.dl.txn;

import com.talsatra.dl.repo.TypedRef;

import java.util.Set;

/**
 * Object that is tracked for every txn operation, includes the op type and the type refs.
 * 
 */
public interface TxnOp<T,I> {
	public TxnOpType getOp();

	public Set<TypedRef<T, I>> getRefs();
	
	/**
	 * True when getRefs() holds an equal ref.
	 */
	public boolean containsRef(TypedRef<T,I> ref);
}
