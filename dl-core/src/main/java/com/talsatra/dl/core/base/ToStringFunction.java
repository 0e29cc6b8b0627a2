/*
 * Object-to-string functions in which apply turns null into "null" before a subclass sees it, plus
 * helpers that append iterables and maps, cutting them off after a given number of items. The
 * three concrete forms are stateless singletons. The generic factories cast them to any T, which
 * works because each accepts any Object.
 */
package com.talsatra.dl.core.base;

import com.google.common.annotations.GwtCompatible;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.collect.Iterables;

import java.util.Iterator;
import java.util.Map;

/**
 * Set of {@link Function} which transforms the instance into string, but unlike
 * {@link #toString()} the function can perform null filtering.
 *
 */
@GwtCompatible
public abstract class ToStringFunction<T> implements Function<T, String> {
    /**
     * Because of this guard, doToString never receives null.
     */
    @Override public String apply(final T t) { return t == null ? "null" : doToString(t); }
    protected abstract String doToString(final T t);

    /**
     * One shared instance serves every T.
     */
    @SuppressWarnings("unchecked")
    public static <T> ToStringFunction<T> objectToString() { return (ToStringFunction<T>)ObjectToString.INSTANCE; }
    private static final class ObjectToString extends ToStringFunction<Object> {
        static final ObjectToString INSTANCE = new ObjectToString();

        @Override
        protected String doToString(Object t) {
            return t.toString();
        }
    }

    @SuppressWarnings("unchecked")
    public static <T> ToStringFunction<T> identityToString() { return (ToStringFunction<T>)IdentityToString.INSTANCE; }
    private static final class IdentityToString extends ToStringFunction<Object> {
        static final IdentityToString INSTANCE = new IdentityToString();

        @Override
        protected String doToString(Object o) {
            // Uses the object's own hashCode, which a class may override, not the identity hash.
            return o == null ? "null" : o.getClass().getName() + "@" + Integer.toHexString(o.hashCode());
        }
    }

    @SuppressWarnings("unchecked")
    public static <T> ToStringFunction<T> identitySimpleClassNameToString() { return (ToStringFunction<T>)IdentitySimpleClassNameToString.INSTANCE; }
    private static final class IdentitySimpleClassNameToString extends ToStringFunction<Object> {
        static final IdentitySimpleClassNameToString INSTANCE = new IdentitySimpleClassNameToString();

        @Override
        protected String doToString(Object o) {
            // Same format as the identity form, but the class name comes from Classes.simpleName.
            return o == null ? "null" : Classes.simpleName(o.getClass()) + "@" + Integer.toHexString(o.hashCode());
        }
    }

    /* Appends at most maxItemsToAppend items; larger inputs are truncated and
     * followed by their total size.
     */
    public static void append(final StringBuilder sb, final Iterable<?> iterable, int maxItemsToAppend) {
        if(iterable == null) { sb.append("null"); return; }

        // Iterables.size walks the whole iterable, so an iterable that is not a Collection is
        // traversed twice here.
        int n = Iterables.size(iterable);
        // Example: three items with a limit of 5 give "[a,b,c]".
        if(n <= maxItemsToAppend) {
            sb.append("[");
            JOINER_FOR_TO_STRING.appendTo(sb, iterable);
            sb.append("]");
        } else {
            sb.append("[");
            // Each appended item is followed by a comma, and the total count goes after the
            // ellipsis.
            for(Object item : Iterators2.next(iterable.iterator(), maxItemsToAppend)) sb.append(item).append(",");
            sb.append("...]").append("(size=").append(n).append(")");
        }
    }

    public static void append(final StringBuilder sb, final Map<?,?> map, int maxItemsToAppend) {
        if(map == null) { sb.append("null"); return; }

        int n = map.size();
        // Under the limit, the map's own toString output is used unchanged.
        if(n <= maxItemsToAppend) sb.append(map.toString());
        else {
            sb.append("{");
            Iterator<? extends Map.Entry<?,?>> entryIter = map.entrySet().iterator();
            // Example: {a=1, b=2} with a limit of 1 gives "{a=1,...}(size=2)", with no spaces,
            // unlike Map.toString.
            for(int i = 0; i <  maxItemsToAppend; i++) { sb.append(entryIter.next()).append(","); }
            sb.append("...}").append("(size=").append(n).append(")");
        }
    }

    /**
     * Without useForNull, Joiner throws NullPointerException on a null element.
     */
    private static final Joiner JOINER_FOR_TO_STRING = Joiner.on(',').useForNull("null");
}
