/*
 * Tests for building CSV output and escaping values.
 */
package com.talsatra.dl.core.csv;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;

import org.junit.Test;

public class CsvTest {
    @Test
    public void builderOutputsEscapedRows() {
        // A comma forces quotes; an embedded quote is doubled and the value quoted.
        CsvBuilder b = CsvBuilder.withColumns("name", "note").addRow("a", "x,y").addRow("b\"q", 2);
        // The header is not counted among the rows.
        assertEquals(2, b.build().getCsvRows().size());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.output(new PrintStream(out, true));
        String nl = System.lineSeparator();
        // Every line, the last one included, ends with the platform line separator.
        assertEquals("name,note" + nl + "a,\"x,y\"" + nl + "\"b\"\"q\",2" + nl, out.toString());
    }

    @Test
    public void escapesValues() {
        assertEquals("plain", Csvs.escapeForCsv("plain"));
        assertEquals("\"a\"\"b,c\"", Csvs.escapeForCsv("a\"b,c"));
        assertEquals("\"line1\nline2\"", Csvs.escapeForCsv("line1\nline2"));
        assertEquals("", Csvs.escapeForCsv(null));
        // The second argument is appended after the joined fields.
        assertEquals("a,\"b,c\";", Csvs.stringsToCsv(Arrays.asList("a", "b,c"), ";"));
        // A null value becomes an empty field, and a null second argument adds nothing.
        assertEquals("1,,\"x\"\"\"", Csvs.objectsToCsv(Arrays.asList(1, null, "x\""), null));
    }
}
