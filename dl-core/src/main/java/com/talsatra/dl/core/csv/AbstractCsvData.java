package com.talsatra.dl.core.csv;

import java.util.ArrayList;
import java.util.List;

/**
 * A CSV is a sequence of records (called {@link CsvRow} in this library) separated new line.
 * Each record is a collection of fields separated by commas.
 * See {@link CsvData}
 * 
 */
public abstract class AbstractCsvData implements CsvData {
    /**
     * Starts empty and is never replaced; rows get in only through the list getCsvRows returns.
     */
    private final List<CsvRow> csvRows = new ArrayList<>();

    /** {@inheritDoc} */
    @Override
    public abstract List<String> getCsvHeaders();

    /** {@inheritDoc} */
    @Override
    public List<CsvRow> getCsvRows() {
        // Returns the live list, not a copy, so rows added through it show up in toString.
        return csvRows;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("CSV{");
        sb.append("numRows=").append(csvRows.size());
        sb.append(", headers=").append(getCsvHeaders());
        sb.append("}");
        return sb.toString();
    }
}
