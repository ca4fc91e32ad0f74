/*
 * Checks TextRenderer.wrapText and GameCanvas's number and time formatting on one canvas, loaded
 * once for the whole class. wrapText fills a short array: element 0 holds the line count and
 * elements 1 to n hold each line's end offset. The tests rebuild each line from these offsets and
 * measure it with measureBuffer. The formatting calls write into one reused TextBuffer, and each
 * call replaces its text.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Wrapping and measuring text with the shipped fonts, and writing numbers, prices and times. */
public class TextTest {
    static GameCanvas canvas;

    @BeforeClass
    public static void load() throws Exception {
        canvas = Harness.load();
    }

    /**
     * Copies only the first length characters of the buffer.
     */
    static String string(TextBuffer text) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < text.length; i++) s.append(text.charAt(i));
        return s.toString();
    }

    static int width(String s) {
        return GameCanvas.measureBuffer(new TextBuffer(s));
    }

    @Test(timeout = 30000)
    public void wrappedLinesFitTheWidthKeepWordsWholeAndBreakAtBars() {
        // Sample text 31 contains '|' bars, which force line breaks.
        String help = string(TextRenderer.getString(31, new TextBuffer()));
        int width = canvas.getWidth() - 20;
        short[] lines = new short[255];
        GameCanvas.getFontLineHeight(1);
        TextRenderer.wrapText(new TextBuffer(help), lines, width, (short) '|');
        int start = 0;
        for (int n = 1; n <= lines[0]; n++) {
            String line = help.substring(start, lines[n]);
            assertTrue(line, width(line) <= width && line.indexOf('|') < 0);
            // Each break falls on a space or a bar, and that character is skipped: the next line
            // starts one past the break offset.
            assertTrue(line, lines[n] == help.length() || " |".indexOf(help.charAt(lines[n])) >= 0);
            start = lines[n] + 1;
        }
        assertEquals(help.length(), lines[lines[0]]);
        // Having more lines than bar-separated pieces shows that width wrapping happened as well
        // as bar breaks.
        assertTrue(lines[0] > help.split("\\|").length);
    }

    @Test(timeout = 30000)
    public void aWordWiderThanTheLineIsCutAndAFullLineBufferStops() {
        String word = "Supercalifragilistic";
        short[] lines = new short[255];
        GameCanvas.getFontLineHeight(1);
        // The limit is the width of "Super", so this 20-letter word with no spaces must be cut
        // mid-word into at least 4 pieces. Each piece must fit the limit, and the last must end at
        // offset 20.
        TextRenderer.wrapText(new TextBuffer(word), lines, width("Super"), (short) '|');
        assertTrue(lines[0] >= 4);
        for (int n = 1; n <= lines[0]; n++) assertTrue(width(word.substring(n == 1 ? 0 : lines[n - 1], lines[n])) <= width("Super"));
        assertEquals(word.length(), lines[lines[0]]);
        short[] three = new short[3];
        // A 3-element array holds the count plus two end offsets, so wrapping four bar-separated
        // lines stops at two.
        TextRenderer.wrapText(new TextBuffer("a|b|c|d"), three, 100, (short) '|');
        assertEquals(2, three[0]);
    }

    @Test(timeout = 30000)
    public void numbersAreGroupedSignedAndTimed() {
        TextBuffer out = new TextBuffer(30);
        // With true, the output groups digits in threes with commas.
        canvas.formatInt(1234567, true, out);
        assertEquals("1,234,567", string(out));
        canvas.formatInt(1000, true, out);
        assertEquals("1,000", string(out));
        canvas.formatInt(0, true, out);
        assertEquals("0", string(out));
        // A negative amount puts '-' before '$'.
        canvas.formatSigned(-2500, out);
        assertEquals("-$2,500", string(out));
        // 83456 ms is 1 minute 23.456 seconds, shown to tenths. 3723000 ms is 1 hour 2 minutes 3
        // seconds, so an hours field appears.
        canvas.formatTime(83456, 0, out);
        assertEquals("01:23.4", string(out));
        canvas.formatTime(3723000, 0, out);
        assertEquals("01:02:03.0", string(out));
    }
}
