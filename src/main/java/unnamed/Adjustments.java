package unnamed;

public interface Adjustments {
   short deltas[] = new short[]{-1, 8};
}
