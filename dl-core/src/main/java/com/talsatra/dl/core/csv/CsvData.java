package com.talsatra.dl.core.csv;

import java.util.List;

/**
 * A CSV is a sequence of records (called {@link CsvRow} in this library) separated by new lines.
 * Each record is a collection of fields separated by commas.
 *
 */
public interface CsvData {
    /**
     * A CSV Header provides an ordering and a name for each field and is often the first row of the CSV data, although it does not need to be.
     */
    List<String> getCsvHeaders();

    /**
     * Rows in output order; Csvs.outputCsv writes them after the header line, escaping each value.
     */
    @SuppressWarnings("nullness")
    List<? extends CsvRow> getCsvRows();
}
