/*
 * Exports query results from an in-memory H2 database to FITS files by calling
 * FITSWriterExample.main, the same entry point a user runs, and reads each file back with
 * nom-tam-fits to check tables, header cards and values. createTables runs once before all tests
 * and fills ALLTYPES, a column of each SQL type plus a second row of all NULLs, and STARS, one row
 * whose columns the schema describes. export builds the command-line arguments and returns every
 * HDU of the file, so index 0 is the primary HDU and each table follows in the order it was
 * written.
 */
package net.torlavio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import nom.tam.fits.BasicHDU;
import nom.tam.fits.BinaryTableHDU;
import nom.tam.fits.Fits;
import nom.tam.fits.Header;
import nom.tam.fits.HeaderCard;
import nom.tam.util.Cursor;

/**
 * Runs FITSWriter as its caller does, through FITSWriterExample, on tables that H2 holds in
 * memory, and reads the files it writes back with nom-tam-fits.
 */
public class FITSWriterTest {
    /**
     * DB_CLOSE_DELAY=-1 keeps the in-memory database alive after its last connection closes, so
     * the tables made in createTables still exist when each export opens its own connection.
     */
    static final String		URL = "jdbc:h2:mem:test;DB_CLOSE_DELAY=-1";
    /**
     * NULLS LAST makes the row of values row 0 and the row of NULLs row 1, which
     * exportsEachTypeToNewFile relies on.
     */
    static final String		ALL_TYPES = "SELECT * FROM ALLTYPES ORDER BY B NULLS LAST";

    /**
     * JUnit fills this with a new temporary folder, so each test starts from files that do not yet
     * exist.
     */
    @TempDir
    Path					dir;

    @BeforeAll
    static void createTables() throws Exception {
        try (Connection conn = DriverManager.getConnection(URL)) {
            conn.createStatement().execute("CREATE TABLE ALLTYPES(B BIGINT, I INTEGER, S SMALLINT, T TINYINT,"
                + " R REAL, F FLOAT, D DOUBLE PRECISION, C CHAR(300), V VARCHAR(8), N NUMERIC(8,2),"
                + " M DECIMAL(8,2), DT DATE, TS TIMESTAMP)");
            conn.createStatement().execute("CREATE TABLE STARS(SOURCEID BIGINT, RA DOUBLE PRECISION, DEC FLOAT,"
                + " NAME VARCHAR(10), FLAGS SMALLINT, NOBS INTEGER)");
            // 5000000000 lies beyond the int range, so B reading back whole shows that BIGINT is
            // written as a 64-bit column.
            insert(conn, "INSERT INTO ALLTYPES VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)",
                5000000000L, 70000, 300, 7, 1.5f, 2.25, -3.125, "ab", "text", "12.34", "-0.5",
                java.sql.Date.valueOf("2009-11-03"), java.sql.Timestamp.valueOf("2010-01-21 10:11:12"));
            // Thirteen nulls, one per column, give the row that checks how each type writes NULL.
            insert(conn, "INSERT INTO ALLTYPES VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)", new Object[13]);
            insert(conn, "INSERT INTO STARS VALUES (?,?,?,?,?,?)", 1L, 180.0, -90.0, "Vega", 3, 12);
        }
    }

    static void insert(Connection conn, String sql, Object... values) throws Exception {
        PreparedStatement ps = conn.prepareStatement(sql);
        for (int i = 0; i < values.length; i++) {
            ps.setObject(i + 1, values[i]);
        }
        ps.executeUpdate();
    }

    /**
     * Writes the result of the query to the file as FITSWriterExample does, then reads the file
     * back.
     */
    static BasicHDU<?>[] export(Path file, String query, String... comments) throws Exception {
        // Arguments follow the command line: URL, query, file, then any comments.
        String[] args = new String[3 + comments.length];
        args[0] = URL;
        args[1] = query;
        args[2] = file.toString();
        System.arraycopy(comments, 0, args, 3, comments.length);
        FITSWriterExample.main(args);
        try (InputStream in = new FileInputStream(file.toFile())) {
            return new Fits(in).read();
        }
    }

    static Object cell(BasicHDU<?> hdu, int row, int col) throws Exception {
        // Numeric cells come back as one-element arrays and text cells as strings, as the casts in
        // the tests show.
        return ((BinaryTableHDU) hdu).getData().getElement(row, col);
    }

    static List<String> comments(Header h) {
        List<String> lines = new ArrayList<String>();
        Cursor<String, HeaderCard> it = h.iterator();
        while (it.hasNext()) {
            HeaderCard card = it.next();
            // A COMMENT card keeps its text in the comment field, not the value.
            if ("COMMENT".equals(card.getKey())) {
                lines.add(card.getComment());
            }
        }
        return lines;
    }

    @Test
    void exportsEachTypeToNewFile() throws Exception {
        Path file = dir.resolve("new.fits");
        BasicHDU<?>[] hdus = export(file, ALL_TYPES);
        assertEquals(2, hdus.length);
        // FITS files are written in 2880-byte blocks, so any other length means a short or
        // padded-wrong write.
        assertEquals(0, Files.size(file) % 2880);
        BinaryTableHDU table = (BinaryTableHDU) hdus[1];
        // NAXIS2 is the table's row count.
        assertEquals(2, table.getHeader().getIntValue("NAXIS2"));
        String[] names = {"B", "I", "S", "T", "R", "F", "D", "C", "V", "N", "M", "DT", "TS"};
        String[] forms = {"1K", "1J", "1I", "1I", "1E", "1D", "1D", "300A", "8A", "1D", "1D", "24A", "21A"};
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], table.getColumnName(i));
            assertEquals(forms[i], table.getHeader().getStringValue("TFORM" + (i + 1)));
        }
        assertEquals("[[5000000000], [70000], [300], [7], [1.5], [2.25], [-3.125], ab, text, [12.34], [-0.5],"
            + " 2009-11-03, 2010-01-21 10:11:12]", Arrays.deepToString(table.getData().getRow(0)));
        // A NULL integer reads as its TNULL value, TINYINT and floating point as 0, NUMERIC and
        // DECIMAL as 3.4e38, and text as blank.
        assertEquals("[[-99999999], [-99999999], [-9999], [0], [0.0], [0.0], [0.0], , , [3.4E38], [3.4E38], , ]",
            Arrays.deepToString(table.getData().getRow(1)));
    }

    @Test
    void appendsTableToExistingFile() throws Exception {
        Path file = dir.resolve("append.fits");
        export(file, ALL_TYPES);
        // The second export onto the same file adds a third HDU and leaves the first table's rows
        // as they were.
        BasicHDU<?>[] hdus = export(file, "SELECT NAME, RA FROM STARS");
        assertEquals(3, hdus.length);
        assertEquals(2, hdus[1].getHeader().getIntValue("NAXIS2"));
        assertEquals(5000000000L, ((long[]) cell(hdus[1], 0, 0))[0]);
        assertEquals(1, hdus[2].getHeader().getIntValue("NAXIS2"));
        assertEquals("Vega", cell(hdus[2], 0, 0));
        assertEquals(0, Files.size(file) % 2880);
    }

    @Test
    void recordsDatabaseTimeQueryAndComments() throws Exception {
        // The CRLF and the non-ASCII letter test how the query is recorded: the expected lines
        // show each as a single space.
        String query = "SELECT NAME, RA FROM STARS\r\nWHERE NAME <> 'Étoile polaire' AND RA > 10 -- the stars east of ten degrees";
        String longComment = "A comment of more than seventy characters, which FITSWriter splits into lines of seventy";
        Header h = export(dir.resolve("header.fits"), query, "Short comment", longComment)[1].getHeader();
        List<String> lines = comments(h);
        // lines.get(1) stands for itself because the export time cannot be known beforehand; it is
        // checked below. The query lines match FormatLines at width 70: the first line breaks at
        // the space at index 69, before the comment.
        assertEquals(Arrays.asList("FITSWriter: database:TEST", lines.get(1), "SQL Query",
            "SELECT NAME, RA FROM STARS WHERE NAME <> ' toile polaire' AND RA > 10",
            "-- the stars east of ten degrees", "Short comment",
            "A comment of more than seventy characters, which FITSWriter splits", "into lines of seventy"), lines);
        // The recorded time must parse with FITSWriter's own format and lie within two minutes of
        // now.
        long written = FITSWriter.timeFormatter.parse(lines.get(1)).getTime();
        assertTrue(Math.abs(System.currentTimeMillis() - written) < 120000);
    }

    @Test
    void describesEachColumn() throws Exception {
        // Mixed-case names check that schema lookup ignores case, as VDFSSchema's key does.
        BasicHDU<?> table = export(dir.resolve("columns.fits"), "SELECT sourceID, ra, dec, name, flags, nobs FROM STARS")[1];
        Header h = table.getHeader();
        assertEquals("meta.id;meta.main", h.getStringValue("TUCD1"));
        assertEquals("Unique identifier of the source", h.getStringValue("TCOMM1"));
        assertEquals("pos.eq.dec;meta.main", h.getStringValue("TUCD3"));
        // An empty UCD and description match what VDFSSchema returns for a column its schema
        // lacks.
        assertEquals("", h.getStringValue("TUCD5"));
        assertEquals("", h.getStringValue("TCOMM5"));
        assertNull(h.getStringValue("TUNIT1"));
        // RA and DEC are stored in degrees; 180 and -90 must read back as pi and -pi/2 radians.
        assertEquals("RADIANS", h.getStringValue("TUNIT2"));
        assertEquals("RADIANS", h.getStringValue("TUNIT3"));
        assertEquals(Math.PI, ((double[]) cell(table, 0, 1))[0], 1e-12);
        assertEquals(-Math.PI / 2, ((double[]) cell(table, 0, 2))[0], 1e-12);
        // BIGINT and INTEGER share the null value -99999999, SMALLINT uses -9999.
        assertEquals(-99999999L, h.getLongValue("TNULL1"));
        assertEquals(-9999L, h.getLongValue("TNULL5"));
        assertEquals(-99999999L, h.getLongValue("TNULL6"));
        assertNull(h.getStringValue("TDISP1"));
        assertEquals("A10", h.getStringValue("TDISP4"));
    }

    @Test
    void failsOnMissingFolderOrBadHeaderAndWritesEmptyResult() throws Exception {
        String missing = dir.resolve("missing").resolve("table.fits").toString();
        // A path whose folder is missing fails before any table is written.
        assertThrows(FileNotFoundException.class, () -> FITSWriterExample.main(new String[]{URL, "SELECT * FROM STARS", missing}));
        // A column name too long for its header card stops the export.
        String longName = "SELECT 1 AS \"" + "N".repeat(80) + "\" FROM STARS";
        String bad = dir.resolve("bad.fits").toString();
        // Eighty characters cannot fit one 80-character header card beside its keyword.
        assertThrows(RuntimeException.class, () -> FITSWriterExample.main(new String[]{URL, longName, bad}));
        // No row matches, yet the file still holds a table, with zero rows.
        BasicHDU<?>[] hdus = export(dir.resolve("empty.fits"), "SELECT * FROM STARS WHERE RA < 0");
        assertEquals(2, hdus.length);
        assertEquals(0, hdus[1].getHeader().getIntValue("NAXIS2"));
    }
}
