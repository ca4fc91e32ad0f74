/*
 * Parallel tables indexed by sound id: loader asset ids and MIME-type indices.
 */
package unnamed;

public interface SoundResources {

   int resourceIds[] = new int[] { 229, 227, 231,
         228, 230, -1, -1, -1, -1, -1, -1, -1 };

   int mimeIndices[] = new int[] { 3, 3, 3, 3, 3, 3, 0, 0, 0, 0, 0, 0 };

}
