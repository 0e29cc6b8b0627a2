package com.talsatra.dl.core.csv;

import java.util.List;

/**
 * Each field in the CSV Row may be escaped or unescaped depending on its contents.
 *
 */
public interface CsvRow {
    /**
     * Csvs.outputCsv escapes each value on write, so return raw text.
     */
    List<String> getValues();
}
