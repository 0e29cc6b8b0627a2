/*
 * Throwable subclass whose call stack is recorded on creation and which prints as "stack trace".
 */
package com.talsatra.dl.core.base;

import com.google.common.annotations.GwtCompatible;

@GwtCompatible
    public final class StackTrace extends Throwable {
        @Override public String toString() { return "stack trace"; }
    }
