/*
 * Stores one CSV record as an immutable list of strings. Each supplied object is converted with
 * ToStringFunction.objectToString once, at construction time.
 */
package com.talsatra.dl.core.csv;

import com.talsatra.dl.core.base.ToStringFunction;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import java.util.Arrays;
import java.util.List;

import javax.annotation.concurrent.Immutable;

@Immutable
public class GenericCsvRow implements CsvRow {

    private final ImmutableList<String> values;

    public GenericCsvRow(Object... values) {
        // Varargs calls land here, while a caller who already holds an Iterable<Object> selects
        // the other constructor directly.
        this(Arrays.asList(values));
    }

    public GenericCsvRow(Iterable<Object> values) {
         // Iterables.transform is only a lazy view; copyOf forces every conversion now, so later
         // changes to the source objects do not alter the stored strings.
         this.values = ImmutableList.copyOf(Iterables.transform(values, ToStringFunction.objectToString()));
    }

    @Override
    public List<String> getValues() {
        return values;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(values);
        return sb.toString();
    }
}
