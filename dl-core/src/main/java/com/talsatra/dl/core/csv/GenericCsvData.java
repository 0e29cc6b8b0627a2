/*
 * Holds CSV headers and rows as immutable lists that are copied once at construction. The getters
 * hand back those same lists, so callers cannot change them. Row lengths are not checked against
 * the header count here.
 */
package com.talsatra.dl.core.csv;

import com.google.common.collect.ImmutableList;

import java.util.List;

import javax.annotation.concurrent.Immutable;

@Immutable
public class GenericCsvData implements CsvData {

    final private ImmutableList<String> headers;
    final private ImmutableList<CsvRow> rows;

    public GenericCsvData(Iterable<String> headers, Iterable<CsvRow> rows) {
        // ImmutableList.copyOf takes a snapshot and rejects null elements, so later changes to the
        // source iterables are not seen.
        this.headers = ImmutableList.copyOf(headers);
        this.rows = ImmutableList.copyOf(rows);
    }

    @Override
    @SuppressWarnings("nullness")
    public List<String> getCsvHeaders() {
        return headers;
    }

    @Override
    @SuppressWarnings("nullness")
    public List<CsvRow> getCsvRows() {
        return rows;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("CSV{");
        sb.append("numRows=").append(rows.size());
        sb.append(", headers=").append(getCsvHeaders());
        sb.append("}");
        return sb.toString();
    }
}
