package unnamed;

/** The 8-bit code page of mode-1 texts: ISO-8859-1, so both directions are the identity. */
final class CharMap {

   static short toUnicode(short c) {
      return c;
   }

   static short fromUnicode(short c) {
      return c;
   }
}
