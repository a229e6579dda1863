/*
 * Streams the rows of an SQL result set into a FITS binary-table extension, written straight to
 * disk as the rows arrive. The caller sets the file name, then calls setRSMD once to build a
 * template row and write the header with a zero row count, then calls setRS for each row, then
 * calls close. The template row, the per-column widths, the space buffer, the byte count per row
 * and the row counter are shared across these calls. close pads the data to the FITS block size
 * and reopens the file to write the real row count into the header.
 */
package net.torlavio;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Types;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

import nom.tam.fits.BasicHDU;
import nom.tam.fits.BinaryTableHDU;
import nom.tam.fits.Fits;
import nom.tam.fits.FitsFactory;
import nom.tam.fits.FitsUtil;
import nom.tam.fits.Header;
import nom.tam.fits.ImageHDU;
import nom.tam.util.BufferedDataOutputStream;
import nom.tam.util.BufferedFile;

import uk.ac.roe.wfau.FormatLines;
import uk.ac.roe.wfau.TextToLines;
import uk.ac.roe.wfau.VDFSSchema;

public class FITSWriter {
    /**
     * Formats the creation stamp put in each header as a short UK-style date and time.
     */
    static DateFormat		timeFormatter=DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.UK);
    String[]				comments = null;
    /**
     * Written in place of any NUMERIC or DECIMAL value that does not parse as a double, including
     * a NULL.
     */
    double					nan=3.4e38;
    /**
     * Multiplying degrees by this gives radians: 180 * radians = π.
     */
    double					radians = Math.PI / 180.0;
    String					SQLQuery = null;
    /**
     * Passed to VDFSSchema to look up each column's UCD and description.
     */
    int						archiveID = 1;
    String					database = "";
    
    private String			FileName;
	
    private int 			noCols=0;
    private Object[]		row;
    /**
     * A buffer of spaces. Its substrings serve as blank string templates and as right-padding.
     * setRSMD grows it until it is at least as long as the widest CHAR or VARCHAR column.
     */
    private StringBuffer	sb=new StringBuffer("                                                                                                                                                                                                                                                                                          ");
    String					tempString = new String();
    /**
     * Bytes per table row, summed in setRSMD. close multiplies it by noRows to get the data size
     * it must pad.
     */
    int						recordLength = 0;
    int						noRows = 0;
    int						noCharCols = 0;
    /**
     * The first noCharCols entries hold the indexes of the string-typed columns.
     */
    int[]					charCols;
    /**
     * The width of each string column. It stays 0 for numeric columns, which is how the TDISP loop
     * tells the two kinds apart.
     */
    int[]					charLength;
    
    BufferedDataOutputStream bdos;
    BufferedFile 			bf ;
    Fits 					fits=new Fits();
    BinaryTableHDU 			bhdu;
    BasicHDU				basicHDU;
    BasicHDU				hdu;
    ResultSetMetaData 		rsmd ;
    /**
     * When true, setRSMD writes a dummy primary HDU before the table. When false, the table is
     * appended to the existing file as a further extension.
     */
    boolean					newFile = true;
   
    // Constructors

    public FITSWriter() {
        this.SQLQuery = null;
    }

    public FITSWriter (String SQLQuery) {
        this.SQLQuery = SQLQuery;
    }

    public FITSWriter (String SQLQuery, String database) {
        this.SQLQuery = SQLQuery;
        this.database = database;
    }

    public FITSWriter (String SQLQuery, String database, int archiveID) {
        this.SQLQuery = SQLQuery;
        this.database = database;
        this.archiveID = archiveID;
    }

    // Methods
    
    /**
     * If an array of comments are added these will be put in the FITS header.
     * @param comm
     */
    public void setComments (String[] comm) {
        this.comments = comm;
    }

    /**
     * Must be called before setRSMD, which opens FileName and uses newFile to decide whether a
     * primary HDU is needed.
     */
    public void setFileName(String fn){
        this.FileName=fn;  
		File FITSFile = new File (fn);
		if(FITSFile.exists()){
			newFile = false;
		}
    }
    
    /**
     * The resultsetmetadata is used to define the columns
     * @param rsmd
     * @throws FileNotFoundException
     */
    public void setRSMD (ResultSetMetaData rsmd) throws FileNotFoundException {
        try{
        	
        	this.rsmd = rsmd;
        	// Create Object 
            noCols=rsmd.getColumnCount();
            row = new Object[noCols];
            charCols   = new int[noCols];
            charLength = new int[noCols];
            for(int i=0;i<noCols;i++){
                // Each SQL type maps to a one-element array whose Java type fixes the FITS column
                // format. For example, BIGINT, INTEGER and VARCHAR(10) give recordLength 8 + 4 +
                // 10 = 22.
                switch (rsmd.getColumnType(i+1)){
                    case Types.BIGINT:
                        row[i] = new long[]{1};
                        recordLength += 8; 
                    break;
                    case Types.INTEGER:
                        row[i] = new int[]{1};
                        recordLength += 4; 
                    break;
                    case Types.SMALLINT:
                        row[i] = new short[]{1};
                        recordLength += 2; 
                    break;
                    case Types.TINYINT:
                        row[i] = new short[]{1};
                        recordLength += 2; 
                    break;
                    case Types.FLOAT:
                        row[i] = new double[]{1};
                        recordLength += 8; 
                    break;
                    case Types.REAL:
                        row[i] = new float[]{1};
                        recordLength += 4; 
                    break;
                    case Types.DOUBLE:
                        row[i] = new double[]{1};
                        recordLength += 8; 
                    break;
                    case Types.CHAR:
                        charCols[noCharCols]=i;
                        // The column width comes from the declared precision, so values longer
                        // than this cannot fit.
                        charLength[i] = rsmd.getPrecision(i+1);
                        recordLength += charLength[i]; 
                        while(charLength[i]>sb.length()){
                        	sb.append("                                                               ");
                        }
                        row[i] = new String[]{sb.substring(0,charLength[i])};
                        noCharCols++;
                    break;
                    case Types.VARCHAR:
                        charCols[noCharCols]=i;
                        charLength[i] = rsmd.getPrecision(i+1);
                        recordLength += charLength[i]; 
                        // Grow the padding buffer to fit the column width
                        while(charLength[i]>sb.length()){
                        	sb.append("                                                               ");
                        }
                        row[i] = new String[]{sb.substring(0,charLength[i])};  
                        noCharCols++;
                    break;
                    case Types.NUMERIC:
                        row[i] = new double[]{1};
                        recordLength += 8; 
                    break;
                    case Types.DECIMAL:
                        row[i] = new double[]{1};
                        recordLength += 8; 
                    break;
                    case Types.DATE:
                        // default length
                        charCols[noCharCols] = i;
                        // DATE columns use a fixed 24-character width. The buffer is not grown
                        // here, so this relies on sb already being longer than 24.
                        charLength[i]        = 24;
                        recordLength        += charLength[i]; 
                        row[i]               = new String[]{sb.substring(0,charLength[i])};  
                        noCharCols++;
                    break;
                    default:
                        // default length
                        charCols[noCharCols] = i;
                        charLength[i]        = 21;
                        recordLength        += charLength[i]; 
                        row[i]               = new String[]{sb.substring(0,charLength[i])};
                        noCharCols++;
                    break;
                } // end of switch
            } // end of for loop
            
            // Forces a binary table rather than an ASCII table.
            FitsFactory.setUseAsciiTables(false);
            // Builds a one-row table from the template row. Only its column formats matter,
            // because the row count is overwritten below and no table data is written here.
            this.hdu = Fits.makeHDU(row);
            fits.addHDU(this.hdu);
            // The table is read back at index 1, so the Fits object holds a primary HDU at index
            // 0, ahead of the table.
            bhdu = (BinaryTableHDU)fits.getHDU(1);
            // Set column names            
            for(int i=0;i<noCols;i++){
            	if(rsmd.getColumnName(i+1).equals(null) || rsmd.getColumnName(i+1).equals("")){
            		bhdu.setColumnName(i,"null",null);            		
            	} else {
            		// Column names are upper-cased. An empty name becomes the literal "null".
            		bhdu.setColumnName(i,rsmd.getColumnName(i+1).toUpperCase(),null);
            	}
            }
            Header h = bhdu.getHeader();
            // Opens the file in append mode, so an existing file keeps its HDUs and the new table
            // goes after them.
            bdos = new BufferedDataOutputStream(new FileOutputStream(FileName,true));
            if(newFile) {
            	// Write Dummy primary HDU if new file
        	    basicHDU = ImageHDU.getDummyHDU();
        	    Header bh = basicHDU.getHeader();
        	    // PCOUNT and GCOUNT are removed from the dummy primary header before it is
        	    // written.
        	    bh.deleteKey("PCOUNT");
        	    bh.deleteKey("GCOUNT");
        	    basicHDU.write(bdos);
            }
  			
            // Rewrite header
   			h.addValue("NAXIS2",0L,"");
            // THEAP is dropped because every column here is fixed-width and the table has no heap.
            h.deleteKey("THEAP");
            h.addValue("SYMBOL","{} cross 5","");
            h.insertComment(new StringBuffer("FITSWriter: database:").append(database).toString());
            h.insertComment(timeFormatter.format(new Date()));
            
            // Add SQL Query as comment
            if (SQLQuery != null) {
                h.insertComment("SQL Query");
                // Non-ASCII characters and line breaks become spaces so the query can be cut into
                // 70-character ASCII comment lines.
                FormatLines fl = new FormatLines(SQLQuery.replaceAll("[^\\p{ASCII}]", " ").replaceAll("\r?\n", " "),70);
                int nl=0;
                // Stops when startP goes negative or after 200 lines, which caps how far a long
                // query can grow the header.
                while (fl.startP>=0 && nl<200){
                   h.insertComment(fl.getLine());
                   nl++;
                }
                fl = null;
            }
            
            // Add comments
            if (this.comments !=null) {
                for (int j=0; j<this.comments.length; j++){
                    // Comments shorter than 70 characters go in as they are. Longer ones are split
                    // into 70-character lines.
                    if (this.comments[j].length() < 70) {
                        h.insertComment(this.comments[j]);
                    }else {
                        String[] stA = TextToLines.getLineArray(this.comments[j],70);                        
                        if (stA != null) {
                            for (int k=0; k<stA.length; k++) {
                                h.insertComment(stA[k]);
                            }
                        }
                    }
                }
            }
            
            for(int i=0;i<noCols;i++){
                h.findKey(new StringBuffer("TDIM").append(i+1).toString());
                // RA and DEC columns are labelled RADIANS to match the degree-to-radian conversion
                // setRS applies to FLOAT and DOUBLE columns with these names.
                if (rsmd.getColumnName(i+1).equalsIgnoreCase("RA") || rsmd.getColumnName(i+1).equalsIgnoreCase("DEC")) {
                    // add radians unit
                    String key = new StringBuffer("TUNIT").append(i+1).toString(); 
                    String keyValue = "RADIANS"; 
                    h.addValue(key,keyValue,"");
                }
                String ucd;
                String desc;
                ucd = VDFSSchema.getUCDOfCol(this.archiveID,rsmd.getColumnName(i+1));
                desc = VDFSSchema.getDescOfCol(this.archiveID,rsmd.getColumnName(i+1));                
                // UCD and description values are cut to 67 characters so each fits on a single
                // header card.
                h.addValue(new StringBuffer("TUCD").append(i+1).toString(),ucd.substring(0,Math.min(ucd.length(),67)),"");
                h.addValue(new StringBuffer("TCOMM").append(i+1).toString(),desc.substring(0,Math.min(desc.length(),67)),"");
                
                // Set Column NULL value
                switch (rsmd.getColumnType(i+1)) {
                case Types.BIGINT:
                    h.addValue(new StringBuffer("TNULL").append(i+1).toString(),-99999999l,"");
                    break;
                case Types.INTEGER:
                    h.addValue(new StringBuffer("TNULL").append(i+1).toString(),-99999999l,"");
                    break;
                case Types.SMALLINT:
                    h.addValue(new StringBuffer("TNULL").append(i+1).toString(),-9999l,"");
                    break;
                }
            }

            // Adding the TDISP keywords
            for(int i=0;i<noCols;i++) {
              // Only string columns get a display format, written as A plus the width. For
              // example, a width of 10 gives A10.
              if (charLength[i]>0){ // String column
                    h.findKey(new StringBuffer("TDIM").append(i+1).toString());
                    String key = new StringBuffer("TDISP").append(i+1).toString(); 
                    String keyValue = new StringBuffer("A").append(charLength[i]).toString(); 
                    h.addValue(key,keyValue,"");
                }
            } 
            // The header is written right after the primary HDU, or at the end of the existing
            // file. The row data written by setRS follows it directly.
            h.write(bdos);
            bdos.flush();
        }catch(FileNotFoundException fnf){
            throw new FileNotFoundException(fnf.toString());
        }catch(Exception e){
            // Wraps any other failure, such as an SQL error or a missing schema entry, in an
            // unchecked exception that keeps the cause.
            throw new RuntimeException(new StringBuffer("A Problem occured: ref2").append(e).toString(), e);
        }
    }
    
    /**
     * Converts one result-set row and appends it to the stream; setRSMD must have run first. The
     * row counts only once it is written.
     */
    public void setRS(ResultSet rs){
        try{
            for(int i=0;i<noCols;i++){
                switch (rsmd.getColumnType(i+1)){
                    case Types.BIGINT:
                        // A NULL is written as the column's TNULL value from setRSMD.
                        long longValue = rs.getLong(i+1);
                        row[i] = new long[]{rs.wasNull() ? -99999999l : longValue};
                    break;
                    case Types.INTEGER:
                        int intValue = rs.getInt(i+1);
                        row[i] = new int[]{rs.wasNull() ? -99999999 : intValue};
                    break;
                    case Types.SMALLINT:
                        short shortValue = rs.getShort(i+1);
                        row[i] = new short[]{rs.wasNull() ? -9999 : shortValue};
                    break;
                    case Types.TINYINT:
                        // TINYINT has no NULL substitute and no TNULL, so a NULL arrives as
                        // whatever getShort returns.
                        row[i] = new short[]{rs.getShort(i+1)};
                    break;
                    case Types.REAL:
                        try {
                            // The value is parsed from its string form. A NULL or an unparsable
                            // value becomes 0.
                            row[i] = new float[]{Float.valueOf(rs.getString(i+1)).floatValue()};
                        } catch (Exception e) {
                            row[i] = new float[]{0};
                        }
                    break;
                    case Types.FLOAT:
                        if (rsmd.getColumnName(i+1).equalsIgnoreCase("RA") || rsmd.getColumnName(i+1).equalsIgnoreCase("DEC")) {
                            // Converts degrees to radians. For example, 90 becomes about 1.5708.
                            row[i] = new double[]{rs.getDouble(i+1)*radians};
                        } else {
                            row[i] = new double[]{rs.getDouble(i+1)};
                        }
                        break;
                    case Types.DOUBLE:
                        if (rsmd.getColumnName(i+1).equalsIgnoreCase("RA") || rsmd.getColumnName(i+1).equalsIgnoreCase("DEC")) {
                            row[i] = new double[]{rs.getDouble(i+1)*radians};
                        } else {
                            row[i] = new double[]{rs.getDouble(i+1)};
                        }
                        break;
                    case Types.CHAR:
                        tempString = rs.getString(i+1);
                        // A NULL or the literal text "null" becomes a single space, so the padding
                        // arithmetic below still works.
                        if (tempString == null || tempString.equals("null")) {
                            tempString = " ";
                        }
                        // Pads the value with spaces to exactly the column width. For example,
                        // "abc" in a width-8 column gets 5 spaces. A value longer than the width
                        // gives a negative substring length; the exception is caught below and the
                        // row is not written.
                        row[i] = new String[]{new StringBuffer(tempString).append(sb.substring(0,charLength[i]-tempString.length())).toString()};
                    break;
                    case Types.VARCHAR:
                        tempString = rs.getString(i+1);
                        if (tempString == null || tempString.equals("null")) {
                            tempString = " ";
                        }
                        row[i] = new String[]{new StringBuffer(tempString).append(sb.substring(0,charLength[i]-tempString.length())).toString()};
                    break;
                    case Types.NUMERIC:
                        try{
                            row[i] = new double[]{Double.parseDouble(rs.getString(i+1))};
                        } catch (Exception e){
                            // Any parse failure stores the nan substitute rather than 0.
                            row[i] = new double[]{nan};
                        }
                    break;
                    case Types.DECIMAL:
                        try{
                            row[i] = new double[]{Double.parseDouble(rs.getString(i+1))};
                        } catch (Exception e){
                            row[i] = new double[]{nan};
                        }
                    break;
                    case Types.DATE:
                        tempString = rs.getString(i+1);
                        if (tempString == null || tempString.equals("null")) {
                            tempString = " ";
                        }
                        row[i]= new String[]{new StringBuffer(tempString).append(sb.substring(0,charLength[i]-tempString.length())).toString()};
                    break;
                    default:
                        tempString = rs.getString(i+1);
                        if (tempString == null || tempString.equals("null")) {
                            tempString = " ";
                        }
                        // Unlike the cases above, this adds a full width of spaces and then cuts
                        // to the width. Long values are therefore truncated instead of failing: a
                        // 30-character value in a 21-wide column keeps its first 21 characters.
                        tempString = new StringBuffer(tempString).append(sb.substring(0,charLength[i])).toString().substring(0,charLength[i]);
                        row[i] = new String[]{tempString};
                    break;
                } // end of switch
            }
            // Writes the row's raw binary data directly after what is already on the stream, in
            // the same column order as the template.
            bdos.writeArray(row);
            // The row is counted only after a successful write, so noRows matches the data bytes
            // that close pads.
            noRows++;
            
        }catch(Exception e){
            // Errors are printed and not thrown, so a bad row is dropped and processing continues.
            System.out.println(new StringBuffer("A Problem occured ref1: ").append(e).toString());
        }
    }
    
    public void close(){
        try{
        	// Need to pad binary data according to Fits rules
        	int pad = FitsUtil.padding((long)noRows*recordLength);
        	bdos.write(new byte[pad]);
            bdos.flush();
            bdos.close();
            
            // Find last HDU in the file
            fits = new Fits(FileName);
       		int CountHDU = 1;
       		boolean notAtEnd = true;
       		// Steps forward until getHDU returns null or throws; the HDU before that point is the
       		// last one. For a new file holding a primary HDU and one table, this stops at 2 and
       		// selects index 1.
       		while (notAtEnd) {
       			try {
       				CountHDU++;
       				basicHDU = fits.getHDU(CountHDU);
       				if (basicHDU == null) {
       					notAtEnd = false;
       				}
       			} catch (Exception e) {
       				notAtEnd = false;
       			}
       		}
       		bhdu = (BinaryTableHDU)fits.getHDU(CountHDU-1);
       		Header h1 = bhdu.getHeader();
       		// Replaces the 0 placeholder with the real count. The header's size does not change,
       		// so rewrite can overwrite it in place.
       		h1.addValue("NAXIS2",noRows,"");
       		h1.rewrite();
       		fits.close();
            
       }catch(Exception e){
            // Failures are printed, not thrown, so the caller gets no sign that the row count may
            // still read 0.
            System.out.println(new StringBuffer("A Problem occured refa: ").append(e).toString());
        }
    }
}
