package net.torlavio;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;

/**
 * Runs a SQL query and writes its result as a binary table to a FITS file, appending the table
 * where the file exists already. Arguments: jdbc-url sql-query file.fits [comment ...]
 */
public class FITSWriterExample {

    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            System.out.println("Usage: FITSWriterExample <jdbc-url> <sql-query> <file.fits> [comment ...]");
            return;
        }
        try (Connection conn = DriverManager.getConnection(args[0]);
             Statement st = conn.createStatement();
             ResultSet rs = st.executeQuery(args[1])) {
            FITSWriter fw = new FITSWriter(args[1], conn.getCatalog(), 1);
            fw.setComments(Arrays.copyOfRange(args, 3, args.length));
            fw.setFileName(args[2]);
            fw.setRSMD(rs.getMetaData());
            while (rs.next()) {
                fw.setRS(rs);
            }
            fw.close();
        }
    }
}
