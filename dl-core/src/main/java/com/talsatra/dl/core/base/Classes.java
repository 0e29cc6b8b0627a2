package com.talsatra.dl.core.base;

import org.apache.commons.lang3.ClassUtils;

/**
 * Set of utility methods for {@link Class} objects.
 *
 */
public final class Classes {
    private Classes() { }

    /**
     * Returns the class name without its package; unlike {@link Class#getSimpleName()} it is never
     * empty, e.g. an anonymous class in Outer gives "Outer.1".
     */
    public static String simpleName(final Class<?> cls) {
        return ClassUtils.getShortClassName(cls);
    }
}
