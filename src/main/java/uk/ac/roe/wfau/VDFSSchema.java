package uk.ac.roe.wfau;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

/**
 * The UCD and description of each column of the archives' schemas, read from the file
 * VDFSSchema.tsv beside this class: a line per column, holding the archive ID, the column name,
 * the UCD and the description, separated by tabs. Column names match without regard to case.
 */
public class VDFSSchema {
    private static HashMap<String,String[]>	columns = readSchema();

    /**
     * The column's UCD in the schema of archive archiveID, or "" where the schema lacks the column.
     */
    public static String getUCDOfCol (int archiveID, String column) {
        return getField(archiveID, column, 0);
    }

    /**
     * The column's description in the schema of archive archiveID, or "" where the schema lacks
     * the column.
     */
    public static String getDescOfCol (int archiveID, String column) {
        return getField(archiveID, column, 1);
    }

    private static String getField (int archiveID, String column, int field) {
        String[] entry = columns.get(key(archiveID, column));
        return (entry == null) ? "" : entry[field];
    }

    private static String key (int archiveID, String column) {
        return new StringBuffer().append(archiveID).append('\t').append(column.toLowerCase()).toString();
    }

    private static HashMap<String,String[]> readSchema () {
        HashMap<String,String[]> schema = new HashMap<String,String[]>();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                VDFSSchema.class.getResourceAsStream("VDFSSchema.tsv"), StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                String[] f = line.split("\t", -1);
                if (f.length == 4) {
                    schema.put(key(Integer.parseInt(f[0].trim()), f[1].trim()), new String[]{f[2], f[3]});
                }
            }
        } catch (Exception e) {
            System.out.println(new StringBuffer("A Problem occured reading the schema: ").append(e).toString());
        }
        return schema;
    }
}
