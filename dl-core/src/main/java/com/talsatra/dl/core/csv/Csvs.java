/*
 * Turns CSV data into text. escapeForCsv quotes and escapes a single field. stringsToCsv and
 * objectsToCsv escape every element, join the results with commas and add an optional suffix.
 * outputCsv prints the header line and then one line per row, and the File overload opens and
 * closes the stream around that same call.
 */
package com.talsatra.dl.core.csv;

import com.google.common.base.Joiner;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintStream;
import java.util.Collection;

import javax.annotation.Nullable;

final public class Csvs {
    private Csvs() {
    } // utility class

    /**
     * Fields with double quote characters contained within them should precede each double quote with another double quote.
     * Fields containing commas, double quotes or line breaks are surrounded by double-quotes.
     */
    public static String escapeForCsv(@Nullable String value) {
        // A null value becomes an empty field, so it cannot be told apart from an empty string in
        // the output.
        if (value == null) {
            return "";
        }
        boolean containsQuote = value.contains("\"");
        boolean containsComma = value.contains(",");
        boolean containsLineBreak = value.contains("\n") || value.contains("\r");

        // escape quotes
        String result = value;
        // Quotes are doubled before the value is wrapped, so the added outer quotes are not
        // doubled. For example, a"b becomes a""b and then "a""b".
        if (containsQuote) {
            result = value.replace("\"", "\"\"");
        }

        // wrap in quotes
        if (containsComma || containsQuote || containsLineBreak) {
            result = "\"" + result + "\"";
        }
        return result;
    }

    final private static Joiner COMMA_JOINER = Joiner.on(',');

    /**
     * escape property values for csv writing
     */
    public static String stringsToCsv(Collection<String> strings, @Nullable String toAppend) {
        @SuppressWarnings("nullness")
        String[] escapedStrings = strings.stream().map(Csvs::escapeForCsv).toArray(String[]::new);
        return escapedStringsToCsv(escapedStrings, toAppend);
    }

    public static String objectsToCsv(Collection<Object> values, @Nullable String toAppend) {
        @SuppressWarnings("nullness")
        String[] escapedStrings = values.stream().map(o -> o == null ? "" : escapeForCsv(o.toString())).toArray(String[]::new);
        return escapedStringsToCsv(escapedStrings, toAppend);
    }

    private static String escapedStringsToCsv(String[] escapedStrings, @Nullable String toAppend) {
        StringBuilder sb = new StringBuilder();
        // The joined text has no line terminator of its own, so a caller who needs one passes it
        // as toAppend.
        COMMA_JOINER.appendTo(sb, escapedStrings);
        if (toAppend != null) {
            sb.append(toAppend);
        }
        return sb.toString();
    }

    public static void outputCsv(CsvData csvData, PrintStream ps) {
        // The header is written first, with println supplying the line separator after each
        // record.
        ps.println(stringsToCsv(csvData.getCsvHeaders(), null));
        for (CsvRow csvRow : csvData.getCsvRows()) {
            ps.println(stringsToCsv(csvRow.getValues(), null));
        }
    }

    public static void outputCsv(CsvData csvData, File file) throws FileNotFoundException {
        // try-with-resources closes the file even if writing fails. A file that cannot be opened
        // raises FileNotFoundException before anything is written.
        try (PrintStream ps = new PrintStream(file)) {
            outputCsv(csvData, ps);
        }
    }
}
