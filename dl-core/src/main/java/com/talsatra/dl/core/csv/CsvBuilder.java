/*
 * Collects CSV content in a fixed shape before producing it. The headers are fixed and checked
 * when the builder is created. Each addRow call must supply exactly one value per header, and
 * accepted rows are kept in insertion order. build copies the headers and rows into a new
 * GenericCsvData, so rows added later never appear in data that was already built. output builds
 * that snapshot and prints it through Csvs.outputCsv.
 */
package com.talsatra.dl.core.csv;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final public class CsvBuilder {
    final private ImmutableList<String> headers;
    final private int numColumns;
    final private List<CsvRow> rows;

    private CsvBuilder(Iterable<String> columnHeaders) {
        // A null or empty header iterable is rejected, so every row built here has at least one
        // field.
        if (columnHeaders == null || Iterables.isEmpty(columnHeaders)) {
            throw new IllegalArgumentException("Must define at least one column.");
        }
        headers = ImmutableList.copyOf(columnHeaders);
        numColumns = headers.size();
        rows = new ArrayList<>();
    }

    public static CsvBuilder withColumns(String... columnHeaders) {
        return withColumns(Arrays.asList(columnHeaders));
    }

    public static CsvBuilder withColumns(Iterable<String> columnHeaders) {
        return new CsvBuilder(columnHeaders);
    }

    public CsvBuilder addRow(Object... values) {
        return addRow(Arrays.asList(values));
    }

    public CsvBuilder addRow(Iterable<Object> values) {
        // For example, with headers a,b,c, addRow(1, 2) gives numValues=2, which differs from 3
        // and throws before any row is stored.
        int numValues = Iterables.size(values);
        if (numValues != numColumns) {
            throw new IllegalArgumentException("The number of values doesn't match the number of columns. numColumns=" + numColumns + ", numValues=" + numValues);
        }
        rows.add(new GenericCsvRow(values));
        return this;
    }

    public CsvData build() {
        return new GenericCsvData(headers, rows);
    }

    public void output(PrintStream ps) {
        Csvs.outputCsv(build(), ps);
    }
}
