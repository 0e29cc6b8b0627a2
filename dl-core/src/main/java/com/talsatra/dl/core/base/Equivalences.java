package com.talsatra.dl.core.base;

import com.google.common.base.Equivalence;

/**
 * Utility methods applying an {@link Equivalence} to whole iterables.
 *
 */
public final class Equivalences {
    private Equivalences() { }

    /**
     * True when both iterables hold pairwise equivalent items in the same order; null only equals null.
     */
    @SuppressWarnings("unchecked")
    public static <T> boolean equal(final Iterable<? extends T> lhs, final Iterable<? extends T> rhs, final Equivalence<? super T> eq) {
        return eq.<T>pairwise().equivalent((Iterable<T>) lhs, (Iterable<T>) rhs);
    }

    /**
     * Order-sensitive hash consistent with {@link #equal}; null hashes to 0.
     */
    @SuppressWarnings("unchecked")
    public static <T> int hash(final Iterable<? extends T> iterable, final Equivalence<? super T> eq) {
        return eq.<T>pairwise().hash((Iterable<T>) iterable);
    }
}
