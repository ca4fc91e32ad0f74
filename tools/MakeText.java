/*
 * Builds text resources from tools/strings.txt and the system DejaVu fonts. It writes a header
 * naming the folder and texts 0 and 1, then three banks of 128 strings each. For each font it
 * writes one PNG strip per colour plus a metrics file. Strings are encoded as ISO-8859-1, the
 * identity code page of mode-1 texts.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.TreeMap;
import javax.imageio.ImageIO;

/**
 * Writes the text resources that TextRenderer reads: /hdr and the string banks from tools/strings.txt
 * ("id TAB text" lines, '#' starts a comment), and the six fonts drawn from Debian's fonts-dejavu-core.
 * Run from the project root: java -Djava.awt.headless=true tools/MakeText.java
 */
public class MakeText {
    static final String OUT = "src/main/resources/", FOLDER = "en/", TTF = "/usr/share/fonts/truetype/dejavu/";

    public static void main(String[] args) throws Exception {
        Map<Integer, String> texts = new TreeMap<>();
        for (String line : Files.readAllLines(Paths.get("tools/strings.txt"), StandardCharsets.UTF_8)) {
            if (line.isEmpty() || line.startsWith("#")) continue;
            // Each line needs a tab after a decimal id, or indexOf gives -1 and substring throws;
            // a repeated id keeps its last text.
            int tab = line.indexOf('\t');
            texts.put(Integer.valueOf(line.substring(0, tab)), line.substring(tab + 1));
        }
        Files.createDirectories(Paths.get(OUT + FOLDER));
        DataOutputStream hdr = new DataOutputStream(new FileOutputStream(OUT + "hdr"));
        hdr.writeByte(1);
        hdr.writeUTF(FOLDER);
        // Ids 0 and 1 must exist, as writeUTF throws on null.
        hdr.writeUTF(texts.get(0));
        hdr.writeUTF(texts.get(1));
        hdr.close();
        for (int bank = 0; bank < 3; bank++) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(new FileOutputStream(OUT + FOLDER + "text" + bank + ".str"));
            // The offset table is a leading 0, then the end offset after each string, so string i
            // spans entries i to i+1; for texts "Go" and "Stop" it is 0, 2, 6. A missing id adds
            // an equal pair, which is an empty string.
            out.writeShort(0);
            for (int i = 0; i < 128; i++) {
                bytes.write(texts.getOrDefault(bank * 128 + i, "").getBytes(StandardCharsets.ISO_8859_1));
                out.writeShort(bytes.size());
            }
            bytes.writeTo(out);
            out.close();
        }
        // A count of 95 covers codes 32 to 126, and 32 covers 32 to 63, which includes the digits.
        font("font_small", "DejaVuSans-Bold.ttf", 10, 95, new String[] {"_orange", "_white"}, new int[] {0xFF9A00, 0xFFFFFF});
        font("font_title", "DejaVuSans-Bold.ttf", 13, 95, new String[] {"_white", "_orange"}, new int[] {0xFFFFFF, 0xFF9A00});
        font("font_numbers", "DejaVuSans-Bold.ttf", 15, 32, new String[] {""}, new int[] {0xFFD200});
        font("font_tacho", "DejaVuSansMono-Bold.ttf", 12, 32, new String[] {""}, new int[] {0xFFFFFF});
    }

    /** Chars 32..32+count-1, each in a cell of its advance plus a column for the black shadow. */
    static void font(String name, String ttf, int size, int count, String[] suffixes, int[] colours) throws Exception {
        Font font = Font.createFont(Font.TRUETYPE_FONT, new File(TTF + ttf)).deriveFont((float) size);
        FontMetrics metrics = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics().getFontMetrics(font);
        // x[i] is the left edge of the cell for char 32+i; for advances 3 and 6 it is 0, 4, 11.
        int[] x = new int[count + 1];
        for (int i = 0; i < count; i++)
            x[i + 1] = x[i] + metrics.charWidth(32 + i) + 1;
        int ascent = metrics.getAscent(), height = ascent + metrics.getDescent() + 1;
        BufferedImage[] strips = new BufferedImage[colours.length];
        for (int v = 0; v < colours.length; v++) {
            strips[v] = new BufferedImage(x[count], height, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = strips[v].createGraphics();
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
            g.setFont(font);
            for (int i = 0; i < count; i++) {
                String c = String.valueOf((char) (32 + i));
                g.setColor(Color.BLACK);
                // The shadow is drawn first so the coloured glyph covers it, leaving black only to
                // the right and below.
                g.drawString(c, x[i] + 1, ascent + 1);
                g.setColor(new Color(colours[v]));
                g.drawString(c, x[i], ascent);
            }
        }
        // Finds the band of rows with any nonzero pixel in the first strip; every strip draws the
        // same glyphs, so this band crops all of them.
        int top = height, bottom = 0;
        for (int y = 0; y < height; y++)
            for (int i = 0; i < x[count]; i++)
                if (strips[0].getRGB(i, y) != 0) {
                    top = Math.min(top, y);
                    bottom = y + 1;
                }
        for (int v = 0; v < colours.length; v++)
            ImageIO.write(strips[v].getSubimage(0, top, x[count], bottom - top), "png", new File(OUT + FOLDER + name + suffixes[v] + ".png"));
        DataOutputStream rff = new DataOutputStream(new FileOutputStream(OUT + FOLDER + name + ".rff"));
        // Writes the line height (cropped height plus 1), the cropped height, the rows below the
        // baseline, the first code 32, the count, then each cell width. For ascent 10 and bottom
        // 13, 3 rows are below the baseline.
        rff.writeByte(bottom - top + 1);
        rff.writeByte(bottom - top);
        rff.writeByte(bottom - ascent);
        rff.writeByte(32);
        rff.writeByte(count);
        for (int i = 0; i < count; i++)
            rff.writeByte(x[i + 1] - x[i]);
        rff.close();
    }
}
