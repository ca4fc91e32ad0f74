package unnamed;

public final class TextBuffer {

   byte[] data;

   byte mode;

   public short length;

   int offset;

   /**
    * Copies a set of char(s) from data1 to data2
    * 
    * @param data1 source byte array
    * @param start1 starting position in source data
    * @param data2 dest byte array
    * @param start2 starting position in dest array
    * @param length number of chars to copy
    * @param mode1 description bit for src data
    * @param mode2 description bit for dest data
    * @return the new delta position in dest data
    */
   private static int copyChars (byte data1[], int start1, byte data2[],
         int start2, short length, int mode1, int mode2) {
      int len = (mode2 == 0) ? length << 1 : length;

      if (mode1 == mode2 || mode1 == 1 && mode2 != 0) {

         System.arraycopy(data1, start1, data2, start2, len);

      } else {
         for (int i = start1; i < start1 + length; i++) {
            short l = (short) (data1[i] & 255);

            if (l > 127) l = CharMap.toUnicode(l);

            data2[start2++] = (byte) (l >> 8);
            data2[start2++] = (byte) l;
         }
      }
      return len;
   }

   public TextBuffer () {

   }

   public TextBuffer (String s) {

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

      int len1 = 0;

      byte modeTemp = 0;

      modeTemp = (byte) (mode & 127);

      byte totalMode = (byte) (tb.mode & 127);

      if (totalMode != modeTemp && totalMode != 1 && modeTemp != 0) return this;

      int start = this.offset;

      len1 = (modeTemp == 0) ? this.length << 1 : this.length;

      copyChars(tb.data, tb.offset, this.data, start + len1, tb.length,
            totalMode, modeTemp);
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

      byte modeTemp = 0;

      modeTemp = (byte) (mode & 127);

      rawChar = (short) c;

      if (rawChar > 127 && modeTemp != 0) rawChar = CharMap.fromUnicode(rawChar);

      nPos = offset + ((modeTemp == 0) ? (nIndex << 1) : nIndex);

      if (modeTemp == 0) {
         data[nPos++] = (byte) (rawChar >> 8);
      }

      data[nPos] = (byte) rawChar;
   }

   /*
    * Gets the char at the given index
    */
   public final char charAt (int nIndex) {
      short rawChar = rawAt(nIndex);

      if (rawChar > 127 && (mode & 127) != 0) return (char) CharMap.toUnicode(rawChar);

      return (char) rawChar;
   }

   final short rawAt (int nIndex) {
      int nPos = 0;

      int c16 = 0;

      byte modeTemp = 0;
      modeTemp = (byte) (mode & 127);

      if (modeTemp == 0) {
         nPos = offset + (nIndex << 1);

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
      byte nFinalType = (byte) (mode & 127);
      TextBuffer tbFinal = new TextBuffer();

      tbFinal.mode = nFinalType;

      tbFinal.offset = 0;

      int nLength = 0;

      int x = 0;

      for (x = 0; x < params.length; x++) {
         // Grow by the size of the substitute
         // Shrink by the two-character escape
         if (params[x] != null) {
            nLength += params[x].length - 2;

            byte modeTemp = 0;

            modeTemp = (byte) (params[x].mode & 127);

            if (modeTemp != tbFinal.mode && modeTemp != 1) {
               tbFinal.mode = 0;
            }
         }
      }

      nLength = (nLength < 0) ? 0 : nLength;

      byte typeAdj = (byte) (tbFinal.mode == 0 ? 1 : 0);

      tbFinal.data = new byte[(length + nLength) << typeAdj];

      nLength = 0;
      int nStart = 0 ;
      
      byte srcTwoByte = (byte) (nFinalType == 0 ? 1 : 0);

      // Substitute all values.
      for (x = 0; x < length; x++) {
         int pos = 0;

         int substitute_match = 0;

         pos = (offset + x) << srcTwoByte;

         if (srcTwoByte != 0)
            substitute_match = (short) ((data[pos] & 255) << 8 | (data[pos + 1]
                  & 255));
         else substitute_match = (short) (data[pos] & 255);

         if (substitute_match == '\\') {
         
            // We assume, to start, that there is no substitute.
            int nSubstId = 0;

            // Length of the text before the backslash.
            short nNext = (short) (x - nStart);

            // Make sure that there is enough room.
            if (nLength + (nNext << typeAdj) > tbFinal.data.length) {
               byte newData[] = new byte[nLength + (nNext << typeAdj)];

               System.arraycopy(tbFinal.data, 0, newData, 0, nLength);
               tbFinal.data = newData;
            }

            // Append this data.
            nLength += copyChars(this.data, offset
                  + (nStart << srcTwoByte), tbFinal.data, nLength, nNext, nFinalType,
                  tbFinal.mode);

            // Restart at the backslash and move on to the next character.
            nStart = x++;

            if (x < length) {
               substitute_match = 0;

               pos += (1 << srcTwoByte);

               if (srcTwoByte != 0)
                  substitute_match = (short) ((data[pos] & 255) << 8 | (data[pos + 1]
                        & 255));
               else substitute_match = (short) (data[pos] & 255);

               if (substitute_match == '\\') nStart = x;
               else if (substitute_match < '0' || substitute_match > 'Z'
                     || substitute_match - '0' >= params.length || params[substitute_match - '0'] == null)
               ;
               else {
                  nSubstId = substitute_match - '0';

                  // Make sure that there is enough room.
                  if (nLength + (params[nSubstId].length << typeAdj) > tbFinal.data.length) {
                     // Need to grow...
                     byte newData[] = new byte[nLength
                           + (params[nSubstId].length << typeAdj)];

                     System.arraycopy(tbFinal.data, 0, newData, 0, nLength);
                     tbFinal.data = newData;
                  }
                  
                  nLength += copyChars(params[nSubstId].data, params[nSubstId].offset, 
                        tbFinal.data, nLength, params[nSubstId].length,
                        (byte) (params[nSubstId].mode & 127), tbFinal.mode);

                  nStart = x + 1;
               }

            }
         }
      }
      // Copy the remaining data.
      // Make sure that there is enough room.
      short nRest = (short) (length - nStart);

      if (nLength + (nRest << typeAdj) > tbFinal.data.length) {
         byte newData[] = new byte[nLength + (nRest << typeAdj)];

         System.arraycopy(tbFinal.data, 0, newData, 0, nLength);
         tbFinal.data = newData;
      }

      nLength += copyChars(data, offset + (nStart << srcTwoByte),
            tbFinal.data, nLength, nRest, nFinalType,
            tbFinal.mode);

      // Trim off any excess space at the end.
      if (nLength < tbFinal.data.length) {
         byte newData[] = new byte[nLength];

         System.arraycopy(tbFinal.data, 0, newData, 0, nLength);
         tbFinal.data = newData;
      }
      tbFinal.length = (short) (nLength >> typeAdj);

      return tbFinal;
   }

   /**
    * Overrides the object method, returns a String equivalent of the buffer
    * 
    * @return a String with length length and contents from the buffer
    */
   public final String toString () {
      final StringBuffer sb = new StringBuffer();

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

      TextBuffer tb1 = new TextBuffer("");

      int nLen = 0;

      byte tb1Type = 0;
      byte tb2Type = 0;

      tb1Type = (byte) (mode & 127);
      tb2Type = (byte) (tb1.mode & 127);

      TextBuffer tbl = new TextBuffer();
      tbl.length = (short) (length + tb1.length);
      tbl.offset = 0;

      if (tb1Type != tb2Type && tb2Type != 1) tbl.mode = 0;
      else tbl.mode = tb1Type;

      tbl.data = new byte[(tbl.mode == 0 ? (tbl.length << 1) : tbl.length)];

      nLen = copyChars(data, offset, tbl.data, 0, length, tb1Type, tbl.mode);
      copyChars(tb1.data, tb1.offset, tbl.data, nLen, tb1.length, tb2Type,
            tbl.mode);

      return tbl;
   }

   public final void setLength(int len) {
      // make sure this buffer may be modified
      if (!isWritable()) return;
      
      this.length = (short)len ;
   }
}
