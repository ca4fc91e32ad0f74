package unnamed;

/**
 * Text stored in data from offset, for length characters. The low 7 bits of mode give the width: 0
 * is 16-bit big-endian and 1 is 8-bit, with codes above 127 mapped through CharMap. Bit 128 marks
 * the buffer writable.
 */
public final class TextBuffer {

   byte[] data;

   byte mode;

   public short length;

   int offset;

   /**
    * Copies a set of char(s) from source to target
    * 
    * @param source source byte array
    * @param sourceStart starting position in source data
    * @param target dest byte array
    * @param targetStart starting position in dest array
    * @param length number of chars to copy
    * @param sourceMode char mode of source (0 = 16-bit, 1 = 8-bit)
    * @param targetMode char mode of target
    * @return the number of bytes written to target
    */
   private static int copyChars (byte source[], int sourceStart, byte target[],
         int targetStart, short length, int sourceMode, int targetMode) {
      // len counts bytes. For example, 5 chars into a 16-bit target give 10 bytes.
      int len = (targetMode == 0) ? length << 1 : length;

      // Matching widths are copied raw. An 8-bit source going into a 16-bit target is widened one
      // byte at a time below.
      if (sourceMode == targetMode || sourceMode == 1 && targetMode != 0) {

         System.arraycopy(source, sourceStart, target, targetStart, len);

      } else {
         for (int i = sourceStart; i < sourceStart + length; i++) {
            short code = (short) (source[i] & 255);

            // Bytes above 127 map through CharMap and the rest stay as they are. Each char is
            // written high byte first.
            if (code > 127) code = CharMap.toUnicode(code);

            target[targetStart++] = (byte) (code >> 8);
            target[targetStart++] = (byte) code;
         }
      }
      return len;
   }

   public TextBuffer () {

   }

   public TextBuffer (String s) {

      // A String buffer is 8-bit and read-only, because bit 128 is not set. Chars above 127 are
      // stored as CharMap codes.
      this.mode = 1;

      this.offset = 0;

      this.length = (short) s.length();

      this.data = new byte[length];

      for (int x = 0; x < this.length; x++)
         this.data[x] = (byte) (s.charAt(x) > 127 ? CharMap.fromUnicode((short) s.charAt(x)) : s.charAt(x));
   }

   /**
    * Allocates a TextBuffer that is 16 bits wide capable of holding up to
    * maxLength characters
    */
   public TextBuffer (int maxLength) {

      // Writable bit plus width 0, so each char takes two bytes. For example, maxLength 8
      // allocates 16 bytes.
      this.mode = (byte) 128;

      this.data = new byte[maxLength << 1];

      this.offset = 0;

      this.length = 0;
   }

   /**
    * Determines if this buffer is writeable
    * 
    * @return true if writable, false otherwise
    */
   private boolean isWritable () {
      // True when any bit above the low 7 is set, which for this byte field is the 128 bit.
      return ((mode & ~127) != 0);
   }

   /**
    * Appends the given buffer
    * 
    * @param tb the buffer to append
    * @return a reference to the whole resulting buffer
    */
   public final TextBuffer append (TextBuffer tb) {

      // make sure this buffer may be modified
      if (!isWritable()) return this;

      int endOffset = 0;

      byte targetMode = 0;

      targetMode = (byte) (mode & 127);

      byte sourceMode = (byte) (tb.mode & 127);

      // Only a 16-bit source into an 8-bit target is rejected. Equal widths, and 8-bit into
      // 16-bit, are copied.
      if (sourceMode != targetMode && sourceMode != 1 && targetMode != 0) return this;

      int start = this.offset;

      // End of the current text in bytes. For example, 3 chars in a 16-bit buffer end at byte 6.
      endOffset = (targetMode == 0) ? this.length << 1 : this.length;

      copyChars(tb.data, tb.offset, this.data, start + endOffset, tb.length,
            sourceMode, targetMode);
      this.length += tb.length;

      return this;
   }

   /**
    * appends the given string to this buffer
    * 
    * @param str the string to append
    * @return a reference to this buffer
    */
   public final TextBuffer appendText (String str) {
      if (!isWritable()) return this;

      short nCurLen = this.length;
      // The length grows first. setChar writes bytes only and never updates length.
      this.length += str.length();

      for (int x = 0; x < str.length(); x++)
         setChar((nCurLen + x), str.charAt(x));

      return this;
   }

   /**
    * Sets the char at the given index
    * 
    * @param nIndex the index of the char to replace
    * @param c the new char
    */
   public final void setChar (int nIndex, char c) {

      // make sure this buffer may be modified
      if (!isWritable()) return;

      short rawChar = 0;
      
      int nPos = 0 ;

      byte charMode = 0;

      charMode = (byte) (mode & 127);

      rawChar = (short) c;

      // Only 8-bit buffers map through CharMap. A 16-bit buffer stores the char whole.
      if (rawChar > 127 && charMode != 0) rawChar = CharMap.fromUnicode(rawChar);

      // For example, index 2 in a 16-bit buffer is at byte offset + 4.
      nPos = offset + ((charMode == 0) ? (nIndex << 1) : nIndex);

      if (charMode == 0) {
         data[nPos++] = (byte) (rawChar >> 8);
      }

      data[nPos] = (byte) rawChar;
   }

   /*
    * Gets the char at the given index
    */
   public final char charAt (int nIndex) {
      short rawChar = rawAt(nIndex);

      // Reverses setChar: only 8-bit buffers map codes above 127 back through CharMap.
      if (rawChar > 127 && (mode & 127) != 0) return (char) CharMap.toUnicode(rawChar);

      return (char) rawChar;
   }

   final short rawAt (int nIndex) {
      int nPos = 0;

      int c16 = 0;

      byte charMode = 0;
      charMode = (byte) (mode & 127);

      if (charMode == 0) {
         nPos = offset + (nIndex << 1);

         // Big-endian pair. For example, bytes 0x01 and 0x41 give 0x0141.
         c16 = (data[nPos] & 255) << 8 | (data[nPos + 1] & 255);
      }
      else c16 = (data[offset + nIndex] & 255);

      return (short) c16;
   }

   /**
    * Substitutes the values of the arrays into this buffer and returns the new
    * buffer.
    * 
    * A backslash followed by a character from '0' to 'Z' is replaced by
    * params[character - '0'], where that parameter is given. Two backslashes
    * give a single backslash; any other backslash is kept as it is.
    * 
    * @param params array of TextBuffers to substitute
    * @return the new destination buffer
    */
   public final TextBuffer substitute (TextBuffer params[]) {
      // Minimum size is a copy of this buffer.
      byte sourceMode = (byte) (mode & 127);
      TextBuffer result = new TextBuffer();

      // The result has no writable bit, so append, setChar and setLength do nothing on it.
      result.mode = sourceMode;

      result.offset = 0;

      int nLength = 0;

      int x = 0;

      for (x = 0; x < params.length; x++) {
         // Grow by the size of the substitute
         // Shrink by the two-character escape
         if (params[x] != null) {
            // Each non-null param is counted once, however many escapes use it. For example, 10
            // chars with params of lengths 5 and 1 estimate 10 + 3 - 1 = 12. The buffer grows
            // below if the estimate is short.
            nLength += params[x].length - 2;

            byte paramMode = 0;

            paramMode = (byte) (params[x].mode & 127);

            // Any 16-bit param that differs from the source forces a 16-bit result.
            if (paramMode != result.mode && paramMode != 1) {
               result.mode = 0;
            }
         }
      }

      // Clamped so the first allocation is never smaller than this text.
      nLength = (nLength < 0) ? 0 : nLength;

      byte resultShift = (byte) (result.mode == 0 ? 1 : 0);

      result.data = new byte[(length + nLength) << resultShift];

      nLength = 0;
      int nStart = 0 ;
      
      byte srcTwoByte = (byte) (sourceMode == 0 ? 1 : 0);

      // Substitute all values.
      for (x = 0; x < length; x++) {
         int pos = 0;

         int code = 0;

         // Byte position of char x. For example, x = 3 in a 16-bit buffer at offset 0 is byte 6.
         pos = (offset + x) << srcTwoByte;

         if (srcTwoByte != 0)
            code = (short) ((data[pos] & 255) << 8 | (data[pos + 1]
                  & 255));
         else code = (short) (data[pos] & 255);

         if (code == '\\') {
         
            // We assume, to start, that there is no substitute.
            int nSubstId = 0;

            // Length of the text before the backslash.
            short prefixLength = (short) (x - nStart);

            // Make sure that there is enough room.
            if (nLength + (prefixLength << resultShift) > result.data.length) {
               // Grown to the exact size needed, with no spare room.
               byte newData[] = new byte[nLength + (prefixLength << resultShift)];

               System.arraycopy(result.data, 0, newData, 0, nLength);
               result.data = newData;
            }

            // Append this data.
            nLength += copyChars(this.data, offset
                  + (nStart << srcTwoByte), result.data, nLength, prefixLength, sourceMode,
                  result.mode);

            // Restart at the backslash and move on to the next character.
            nStart = x++;

            if (x < length) {
               code = 0;

               pos += (1 << srcTwoByte);

               if (srcTwoByte != 0)
                  code = (short) ((data[pos] & 255) << 8 | (data[pos + 1]
                        & 255));
               else code = (short) (data[pos] & 255);

               // Double backslash: restarting at the second one keeps one backslash. The loop step
               // then skips it, so it is not read as a new escape.
               if (code == '\\') nStart = x;
               else if (code < '0' || code > 'Z'
                     || code - '0' >= params.length || params[code - '0'] == null)
               ;
               else {
                  // Index is code - '0'. For example, '\A' uses params[17], and ':' through '@'
                  // fall in between.
                  nSubstId = code - '0';

                  // Make sure that there is enough room.
                  if (nLength + (params[nSubstId].length << resultShift) > result.data.length) {
                     // Need to grow...
                     byte newData[] = new byte[nLength
                           + (params[nSubstId].length << resultShift)];

                     System.arraycopy(result.data, 0, newData, 0, nLength);
                     result.data = newData;
                  }
                  
                  nLength += copyChars(params[nSubstId].data, params[nSubstId].offset, 
                        result.data, nLength, params[nSubstId].length,
                        (byte) (params[nSubstId].mode & 127), result.mode);

                  // Resume after the id char, so the whole escape is replaced.
                  nStart = x + 1;
               }

            }
         }
      }
      // Copy the remaining data.
      // Make sure that there is enough room.
      short nRest = (short) (length - nStart);

      if (nLength + (nRest << resultShift) > result.data.length) {
         byte newData[] = new byte[nLength + (nRest << resultShift)];

         System.arraycopy(result.data, 0, newData, 0, nLength);
         result.data = newData;
      }

      nLength += copyChars(data, offset + (nStart << srcTwoByte),
            result.data, nLength, nRest, sourceMode,
            result.mode);

      // Trim off any excess space at the end.
      if (nLength < result.data.length) {
         // Trimmed so data holds exactly the written bytes.
         byte newData[] = new byte[nLength];

         System.arraycopy(result.data, 0, newData, 0, nLength);
         result.data = newData;
      }
      // Bytes back to chars. For example, 24 bytes in a 16-bit result give 12.
      result.length = (short) (nLength >> resultShift);

      return result;
   }

   /**
    * Overrides the object method, returns a String equivalent of the buffer
    * 
    * @return a String with length length and contents from the buffer
    */
   public final String toString () {
      final StringBuffer sb = new StringBuffer();

      // Goes through charAt, so 8-bit codes above 127 come back as Unicode.
      for (int x = 0; x < length; x++)
         sb.append(charAt(x));

      return sb.toString();
   }

   /**
    * Duplicates the TextBuffer
    * 
    * @return a reference to the newly created TextBuffer
    */
   public final TextBuffer copy () {

      TextBuffer empty = new TextBuffer("");

      int written = 0;

      byte ownMode = 0;
      byte emptyMode = 0;

      ownMode = (byte) (mode & 127);
      emptyMode = (byte) (empty.mode & 127);

      TextBuffer duplicate = new TextBuffer();
      duplicate.length = (short) (length + empty.length);
      duplicate.offset = 0;

      // The duplicate keeps this buffer's width but not its writable bit, and its data starts at
      // index 0.
      if (ownMode != emptyMode && emptyMode != 1) duplicate.mode = 0;
      else duplicate.mode = ownMode;

      duplicate.data = new byte[(duplicate.mode == 0 ? (duplicate.length << 1) : duplicate.length)];

      written = copyChars(data, offset, duplicate.data, 0, length, ownMode, duplicate.mode);
      copyChars(empty.data, empty.offset, duplicate.data, written, empty.length, emptyMode,
            duplicate.mode);

      return duplicate;
   }

   public final void setLength(int len) {
      // make sure this buffer may be modified
      if (!isWritable()) return;
      
      // Only the count changes. data is neither resized nor cleared.
      this.length = (short)len ;
   }
}
