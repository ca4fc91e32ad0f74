/*
 * Holds a fixed table of 32 short track type ids; several values repeat.
 */
package unnamed;

public interface SymbolTable {
   public static final short trackTypeIds[] = new short[] { 1, 17, 15, 7, 10, 22,
         21, 3, 5, 9, 11, 4, 5, 11, 10, 9, 16, 14, 17, 18, 15, 8, 12, 16, 18,
         2, 8, 6, 13, 14,
         0, 13
   };
}
