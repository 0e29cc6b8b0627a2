/*
 * Pairs one operation type with the set of typed references it touched, where containsRef is plain
 * set membership and so depends on how TypedRef defines equality.
 */
package com.talsatra.dl.txn;

import com.talsatra.dl.core.base.ToStringFunction;
import com.talsatra.dl.repo.TypedRef;

import java.util.Objects;
import java.util.Set;

public class TxnOpImpl<T,I>
		implements TxnOp<T,I> {
	private final TxnOpType op;
	private final Set<TypedRef<T, I>> refs;

	public TxnOpImpl(TxnOpType op, Set<TypedRef<T, I>> refs) {
		// Both arguments are required, so a null fails here with NullPointerException instead of
		// later in containsRef or toString.
		this.op = Objects.requireNonNull(op);
		this.refs = Objects.requireNonNull(refs);
	}

	@Override
	public TxnOpType getOp() {
		return op;
	}

	@Override
	public Set<TypedRef<T, I>> getRefs() {
		return refs;
	}

	@Override
	public boolean containsRef(TypedRef<T, I> ref) {
		return refs.contains(ref);
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		sb.append("TxnOp{");
		sb.append(op).append(":");
		ToStringFunction.append(sb, refs, 3);
		sb.append('}');
		return sb.toString();
	}
}
