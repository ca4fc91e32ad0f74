package unnamed;

/** A track piece's footprint on the ground plane (x and z). */
final class Bounds {
    /**
     * Lower corner in minX and minZ, upper corner in maxX and maxZ.
     */
    int minX;
    int minZ;
    int maxX;
    int maxZ;
}
