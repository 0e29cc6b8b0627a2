package com.talsatra.dl.core.base;

import com.google.common.base.Function;
import com.google.common.base.Strings;

/**
 * Multi-line variant of Guava's {@code MoreObjects.toStringHelper}:
 * <pre>
 * SimpleName{
 *   name=value
 *   unnamedValue
 *   items=[
 *     item
 *   ]
 * }
 * </pre>
 * The first line is not indented, fields are at indent plus {@link #getIndentIncrement()} and the
 * closing brace is at indent.
 *
 */
public final class MultilineToStringHelper {
    private static final int INDENT_INCREMENT = 2;

    private final StringBuilder sb = new StringBuilder();
    private final int indent;

    private MultilineToStringHelper(final Object self, final int indent) {
        this.indent = indent;
        sb.append(Classes.simpleName(self.getClass())).append("{");
    }

    public static MultilineToStringHelper of(final Object self, final int indent) {
        return new MultilineToStringHelper(self, indent);
    }

    public MultilineToStringHelper add(final String name, final Object value) {
        return add(name + "=" + value);
    }

    public MultilineToStringHelper add(final String unnamedValue) {
        newLine(indent + INDENT_INCREMENT).append(unnamedValue);
        return this;
    }

    /**
     * Each value is rendered by fn on its own line, at indent plus twice the increment.
     */
    public <T> MultilineToStringHelper add(final String name, final Iterable<? extends T> values, final Function<? super T, String> fn) {
        add(name + "=[");
        for (T value : values) {
            newLine(indent + 2 * INDENT_INCREMENT).append(fn.apply(value));
        }
        newLine(indent + INDENT_INCREMENT).append("]");
        return this;
    }

    public int getIndentIncrement() { return INDENT_INCREMENT; }

    private StringBuilder newLine(final int spaces) {
        return sb.append("\n").append(Strings.repeat(" ", spaces));
    }

    @Override public String toString() {
        return new StringBuilder(sb).append("\n").append(Strings.repeat(" ", indent)).append("}").toString();
    }
}
