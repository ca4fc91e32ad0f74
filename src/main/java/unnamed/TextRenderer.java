package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Bitmap fonts and the string banks. An instance is a font (createFont); the rest is static.
 * 
 * /hdr: s8 nLang; nLang x {UTF folder; UTF text0; UTF text1}.
 * Bank b (folder + "text" + b + ".str") holds the ids b*128 .. b*128+127: 129 x u16 offset; ISO-8859-1 bytes.
 * Font .rff: u8 lineHeight; u8 glyphHeight; u8 descent; u8 firstChar; u8 n; n x u8 width.
 * The PNG is one row of n glyph cells, each glyphHeight high and as wide as its advance.
 */
final class TextRenderer {

   private static MIDlet app;

   private static String[] folders;

   private static TextBuffer[][] headerTexts;

   private static int language;

   private static final int[][] bankOffsets = new int[3][];

   private static final byte[][] bankData = new byte[3][];

   private static TextRenderer font;

   private static Graphics graphics;

   private static short breakChar;

   private Image image;

   private int lineHeight;

   private int glyphHeight;

   private int descent;

   private int firstChar;

   private byte[] widths;

   private short[] glyphX;

   static void init(MIDlet midlet) {
      app = midlet;
   }

   static void loadHeader(byte[] data) {
      try {
         DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
         // The count byte is signed, and each language entry adds three UTF strings.
         int count = in.readByte();
         folders = new String[count];
         headerTexts = new TextBuffer[count][2];
         for (int lang = 0; lang < count; lang++) {
            folders[lang] = in.readUTF();
            headerTexts[lang][0] = new TextBuffer(in.readUTF());
            headerTexts[lang][1] = new TextBuffer(in.readUTF());
         }
      } catch (IOException e) {
      }
   }

   static void setLanguage(int lang) {
      language = lang;
   }

   static int getLanguage() {
      return language;
   }

   static String getLanguageFolder(int lang) {
      return folders[lang];
   }

   /**
    * Opens folders[language] + "text" + bank + ".str". The bank arrays are replaced only after the
    * whole file is read.
    */
   static void loadStringBank(int bank) {
      try {
         DataInputStream in = new DataInputStream(app.getClass().getResourceAsStream(
               "/" + folders[language] + "text" + bank + ".str"));
         // 129 offsets give 128 strings. Entry 128 is the total byte length.
         int[] offsets = new int[129];
         for (int i = 0; i < offsets.length; i++)
            offsets[i] = in.readUnsignedShort();
         byte[] data = new byte[offsets[128]];
         in.readFully(data);
         in.close();
         bankOffsets[bank] = offsets;
         bankData[bank] = data;
      } catch (IOException e) {
      }
   }

   /** Makes out a read-only 8-bit view of the bytes. */
   private static TextBuffer view(byte[] data, int offset, int length, TextBuffer out) {
      out.data = data;
      out.offset = offset;
      out.length = (short) length;
      out.mode = 1;
      return out;
   }

   static TextBuffer getString(int id, TextBuffer out) {
      // Bank is id >> 7 and index id & 127: id 300 is bank 2, index 44. Only banks 0..2 exist, so
      // ids stay below 384.
      int[] offsets = bankOffsets[id >> 7];
      int index = id & 127;
      return view(bankData[id >> 7], offsets[index], offsets[index + 1] - offsets[index], out);
   }

   static TextBuffer getLanguageString(int lang, int id, TextBuffer out) {
      // id picks text0 (0) or text1 (1) of the header entry.
      TextBuffer text = headerTexts[lang][id];
      return view(text.data, 0, text.length, out);
   }

   static Object createFont(Image image, byte[] data) {
      TextRenderer f = new TextRenderer();
      f.image = image;
      // These three bytes are read signed. firstChar and the count are read unsigned.
      f.lineHeight = data[0];
      f.glyphHeight = data[1];
      f.descent = data[2];
      f.firstChar = data[3] & 255;
      f.widths = new byte[data[4] & 255];
      f.glyphX = new short[f.widths.length];
      // Glyph x positions are running sums of the widths: widths 3, 5, 4 give x 0, 3, 8.
      for (int i = 0, x = 0; i < f.widths.length; x += f.widths[i++]) {
         f.widths[i] = data[5 + i];
         f.glyphX[i] = (short) x;
      }
      return f;
   }

   static void setFont(Object f) {
      font = (TextRenderer) f;
   }

   static void setGraphics(Graphics g) {
      graphics = g;
   }

   static int getLineHeight() {
      return font.lineHeight;
   }

   static int getGlyphHeight() {
      return font.glyphHeight;
   }

   static int getBaselineOffset() {
      return font.descent;
   }

   private static int charWidth(int c) {
      c -= font.firstChar;
      // Characters outside the font measure 0. drawRange skips them.
      return c >= 0 && c < font.widths.length ? font.widths[c] : 0;
   }

   private static int width(TextBuffer text, int start, int end) {
      int w = 0;
      for (int i = start; i < end; i++)
         w += charWidth(text.charAt(i));
      return w;
   }

   static int getTextWidth(TextBuffer text) {
      return width(text, 0, text.length);
   }

   /** Draws chars start..end-1 on one line; no vertical anchor bit means TOP. */
   private static void drawRange(TextBuffer text, int start, int end, int x, int y, int anchor) {
      TextRenderer f = font;
      // Shifts by the width of just this range, so each wrapped line aligns on its own.
      if ((anchor & Graphics.HCENTER) != 0) x -= width(text, start, end) >> 1;
      else if ((anchor & Graphics.RIGHT) != 0) x -= width(text, start, end);
      // BASELINE puts the glyph top glyphHeight - descent above y.
      if ((anchor & Graphics.BASELINE) != 0) y -= f.glyphHeight - f.descent;
      else if ((anchor & Graphics.BOTTOM) != 0) y -= f.glyphHeight;
      for (int i = start; i < end; i++) {
         int c = text.charAt(i) - f.firstChar;
         if (c >= 0 && c < f.widths.length) {
            graphics.drawRegion(f.image, f.glyphX[c], 0, f.widths[c], f.glyphHeight, 0, x, y, Graphics.TOP | Graphics.LEFT);
            x += f.widths[c];
         }
      }
   }

   static void drawText(TextBuffer text, int x, int y, int anchor) {
      drawRange(text, 0, text.length, x, y, anchor);
   }

   /** Where the line after one that ends at end starts: past a space or break char there. */
   private static int lineStart(TextBuffer text, int end) {
      // The space or break char that ended a line belongs to neither line.
      return end < text.length && (text.charAt(end) == ' ' || text.charAt(end) == breakChar) ? end + 1 : end;
   }

   /** lines[0] = line count, lines[n] = end index (exclusive) of line n; brk forces a break. */
   static void wrapText(TextBuffer text, short[] lines, int width, short brk) {
      breakChar = brk;
      int count = 0;
      // Stops when lines has no room left. Any remaining text is not recorded.
      for (int start = 0; start < text.length && count < lines.length - 1; ) {
         int end = start;
         int space = -1;
         for (int w = 0; end < text.length; end++) {
            char c = text.charAt(end);
            // A break char ends the line without any width test.
            if (c == brk) break;
            if (c == ' ') space = end;
            w += charWidth(c);
            // end > start guarantees at least one char per line, so an over-wide glyph cannot
            // stall the loop. The line breaks at the last space after start, otherwise before the
            // overflowing char. For example, width 20, 6 px chars and "ab cd": c reaches 24, so
            // the line is "ab" and the next starts at 3.
            if (w > width && end > start) {
               if (space > start) end = space;
               break;
            }
         }
         lines[++count] = (short) end;
         start = lineStart(text, end);
      }
      lines[0] = (short) count;
   }

   /** Draws lines first..first+count-1 (1-based) of a wrapText result, one line height apart. */
   static void drawLines(TextBuffer text, short[] lines, int first, int count, int x, int y, int anchor) {
      if ((anchor & Graphics.VCENTER) != 0) {
         // Centres the whole block, then drops VCENTER so each line is drawn TOP-anchored.
         y -= count * font.lineHeight >> 1;
         anchor &= ~Graphics.VCENTER;
      }
      for (int line = first; line < first + count; line++) {
         drawRange(text, line == 1 ? 0 : lineStart(text, lines[line - 1]), lines[line], x, y, anchor);
         y += font.lineHeight;
      }
   }
}
