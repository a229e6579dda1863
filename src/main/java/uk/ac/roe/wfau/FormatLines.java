package uk.ac.roe.wfau;

/**
 * Hands out a text one line at a time, each line at most width characters long. A line is broken
 * at its last space, or cut at width where a word is longer than a line. startP is where the next
 * line starts in the text, and -1 once nothing is left, so an empty text gives no line.
 */
public class FormatLines {
    public int				startP;
    private String			text;
    private int				width;

    public FormatLines (String text, int width) {
        this.text = text;
        this.width = width;
        this.startP = nextStart(0);
    }

    /**
     * Returns the next line and moves startP past it and the spaces that follow it, or returns
     * null when no line is left.
     */
    public String getLine() {
        if (startP < 0) {
            return null;
        }
        int end = startP + width;
        if (end >= text.length()) {
            end = text.length();
        } else {
            // A space just after the last character that fits also ends the line.
            int space = text.lastIndexOf(' ', end);
            if (space > startP) {
                end = space;
            }
        }
        String line = text.substring(startP, end);
        startP = nextStart(end);
        return line;
    }

    /**
     * The first character from pos on that is not a space, or -1 where there is none.
     */
    private int nextStart(int pos) {
        while (pos < text.length() && text.charAt(pos) == ' ') {
            pos++;
        }
        return (pos < text.length()) ? pos : -1;
    }
}
