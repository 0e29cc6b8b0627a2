package com.talsatra.dl.core.base;

import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;

import java.util.Iterator;
import java.util.List;

/**
 * Iterator utility methods missing from {@link Iterators}.
 *
 */
public final class Iterators2 {
    private Iterators2() { }

    /**
     * Consumes and returns the next {@code n} items of the iterator, or fewer when it runs out.
     */
    public static <T> List<T> next(final Iterator<? extends T> it, final int n) {
        return Lists.<T>newArrayList(Iterators.limit(it, n));
    }
}
