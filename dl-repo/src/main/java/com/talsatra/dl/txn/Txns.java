/*
 * Static helpers that fold a sequence of transactions, in iteration order, into the references
 * deleted or the references still upserted, either as one flat set or grouped by each reference's
 * type. Each varargs overload wraps its arguments in a list and delegates to its Iterable version.
 * Results use insertion-ordered sets and maps, so refs appear in the order first seen. Upsert
 * results depend on order because a later delete removes an earlier upsert, while deletion results
 * only accumulate.
 */
package com.talsatra.dl.txn;

import com.talsatra.dl.repo.TypedRef;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class Txns {
	private Txns () {}
	
	@SafeVarargs
	public static <T,I> Set<TypedRef<T, I>> getDeletedIds(TxnMetadata<T,I> ... txns) {
		return getDeletedIds(Arrays.asList(txns));
	}
	
	public static <T,I> Set<TypedRef<T, I>> getDeletedIds(Iterable<TxnMetadata<T,I>> txns) {
		final Set<TypedRef<T, I>> deletions = Sets.newLinkedHashSet();
		
		for (TxnMetadata<T,I> tx : txns) {
			final List<TxnOp<T,I>> ops = tx.getOps();
			for (TxnOp<T,I> op : ops) {
				// With no UPSERT case, upserts fall through and are ignored, so a ref deleted and
				// later upserted again still stays in the deletion set.
				switch (op.getOp()) {
					case DELETE:
						deletions.addAll(op.getRefs());
				}
			}
		}
		
		return deletions;
	}

	@SafeVarargs
	public static <T,I> Map<T, Set<TypedRef<T, I>>> getDeletedIdsByType(TxnMetadata<T,I> ... txns) {
		return getDeletedIdsByType(Arrays.asList(txns));
	}

	public static <T,I> Map<T, Set<TypedRef<T, I>>> getDeletedIdsByType(Iterable<TxnMetadata<T,I>> txns) {
		final Map<T, Set<TypedRef<T, I>>> deletions = Maps.newLinkedHashMap();
		
		for (TxnMetadata<T,I> tx : txns) {
			final List<TxnOp<T,I>> ops = tx.getOps();
			for (TxnOp<T,I> op : ops) {
				switch (op.getOp()) {
					case DELETE:
						addRefs(deletions, op);
				}
			}
		}
		
		return deletions;
	}

	@SafeVarargs
	public static <T,I> Set<TypedRef<T, I>> getUpsertedIds(TxnMetadata<T,I> ... txns) {
		return getUpsertedIds(Arrays.asList(txns));
	}

	public static <T,I> Set<TypedRef<T, I>> getUpsertedIds(Iterable<TxnMetadata<T,I>> txns) {
		final Set<TypedRef<T, I>> upserts = Sets.newLinkedHashSet();

		for (TxnMetadata<T,I> tx : txns) {
			final List<TxnOp<T,I>> ops = tx.getOps();
			for (TxnOp<T,I> op : ops) {
				// Example: ops UPSERT{a,b}, DELETE{a}, UPSERT{a} give {b,a}, because a is removed
				// and then re-added at the end of the insertion order.
				switch (op.getOp()) {
					case UPSERT:
						upserts.addAll(op.getRefs());
						break;
					case DELETE:
						// a delete cancels any earlier upsert of the same ref
						upserts.removeAll(op.getRefs());
						break;
				}
			}
		}

		return upserts;
	}

	@SafeVarargs
	public static <T,I> Map<T, Set<TypedRef<T, I>>> getUpsertedIdsByType(TxnMetadata<T,I> ... txns) {
		return getUpsertedIdsByType(Arrays.asList(txns));
	}

	public static <T,I> Map<T, Set<TypedRef<T, I>>> getUpsertedIdsByType(Iterable<TxnMetadata<T,I>> txns) {
		final Map<T, Set<TypedRef<T, I>>> upserts = Maps.newLinkedHashMap();

		for (TxnMetadata<T,I> tx : txns) {
			final List<TxnOp<T,I>> ops = tx.getOps();
			for (TxnOp<T,I> op : ops) {
				switch (op.getOp()) {
					case UPSERT:
						addRefs(upserts, op);
						break;
					case DELETE:
						// a delete cancels any earlier upsert of the same ref
						removeRefs(upserts, op);
						break;
				}
			}
		}

		return upserts;
	}

	private static <I, T> void addRefs(final Map<T, Set<TypedRef<T, I>>> m, TxnOp<T, I> op) {
		for (TypedRef<T,I> r : op.getRefs()) {
			// Buckets are keyed by each ref's own type and created on first use, so a single op
			// can feed several type buckets.
			Set<TypedRef<T, I>> refs = m.get(r.getType());
			if (refs == null) {
				refs = Sets.newLinkedHashSet();
				m.put(r.getType(), refs);
			}
			refs.add(r);
		}
	}

	private static <I, T> void removeRefs(final Map<T, Set<TypedRef<T, I>>> m, TxnOp<T, I> op) {
		for (TypedRef<T,I> r : op.getRefs()) {
			Set<TypedRef<T, I>> refs = m.get(r.getType());
			// A deleted ref whose type was never upserted has nothing to cancel, so it is skipped
			// without creating a bucket.
			if (refs == null) {
				continue;
			}
			// Buckets emptied by removal stay in the map, so callers can see a type key mapped to
			// an empty set.
			refs.remove(r);
		}
	}
}
