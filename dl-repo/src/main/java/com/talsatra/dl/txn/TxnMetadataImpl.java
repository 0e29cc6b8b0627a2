/*
 * Holds one transaction's id, timestamp and ordered list of operations, and answers whether any
 * operation of a given type names a particular reference.
 */
package com.talsatra.dl.txn;

import com.talsatra.dl.core.base.ToStringFunction;
import com.talsatra.dl.repo.TypedRef;
import com.google.common.base.Preconditions;

import java.sql.Timestamp;
import java.util.List;

public class TxnMetadataImpl<T,I>
		implements TxnMetadata<T,I> {

	private final long id;
	private final Timestamp ts;
	private final List<TxnOp<T,I>> ops;

	public TxnMetadataImpl(long id, Timestamp ts, List<TxnOp<T,I>> ops) {
		this.id = id;
		// Timestamp and ops must be non-null; the list is stored as passed rather than copied, so
		// later changes made by the caller show through getOps.
		this.ts = Preconditions.checkNotNull(ts);
		this.ops = Preconditions.checkNotNull(ops);
	}

	@Override
	public long getId() {
		return id;
	}

	@Override
	public Timestamp getTs() {
		return ts;
	}

	@Override
	public List<TxnOp<T,I>> getOps() {
		return ops;
	}

	@Override
	public boolean containsRef(TxnOpType targetOpType, TypedRef<T, I> ref) {
		// Returns true at the first operation whose type matches and whose ref set contains the
		// ref; an empty op list yields false.
		for (TxnOp<T,I> op : ops) {
			if (op.getOp().equals(targetOpType) && op.containsRef(ref)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		sb.append("TxnMetadata{");
		sb.append("id=").append(id);
		sb.append(", ts=").append(ts);
		sb.append(", ops=");
		ToStringFunction.append(sb, ops, 3);
		sb.append('}');
		return sb.toString();
	}
}
