package unnamed;

/** A track piece's footprint on the ground plane (y holds z). */
final class Bounds {
    int minX;
    int minZ;
    int maxX;
    int maxZ;
}
