package uk.ac.roe.wfau;

import java.util.ArrayList;

/**
 * Splits a text into lines of at most a given width, by the rules of FormatLines.
 */
public class TextToLines {

    /**
     * The lines of the text, at most width characters each, or null where the text gives no line.
     */
    public static String[] getLineArray (String text, int width) {
        ArrayList<String> lines = new ArrayList<String>();
        FormatLines fl = new FormatLines(text, width);
        while (fl.startP >= 0) {
            lines.add(fl.getLine());
        }
        if (lines.isEmpty()) {
            return null;
        }
        return lines.toArray(new String[lines.size()]);
    }
}
