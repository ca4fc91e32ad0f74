/*
 * Shares one constant two-entry short table of car model values.
 */
package unnamed;

public interface Adjustments {
   short objectCarModels[] = new short[]{-1, 8};
}
