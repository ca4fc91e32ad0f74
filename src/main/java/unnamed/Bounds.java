package unnamed;

/** A track piece's footprint on the ground plane (y holds z). */
final class Bounds {
    int minX;
    int minY;
    int maxX;
    int maxY;
}
