package unnamed;

/**
 * Track centre line as a chain of points joined by cubic Hermite segments, plus up to MAX_HANDLES
 * handles that each cache a position along it. Build it by calling addPoint for every point and
 * then recomputeTangents once. Evaluation reads scaledTangents and the closing segment, and only
 * recomputeTangents fills those in.
 */
public final class TrackSpline {

    // --- Constants ---
    private static final int MAX_POINTS_PER_TRACK = 500;
    /**
     * handleCount only grows and reset() leaves handles untouched, so an instance supports at most
     * this many addHandle calls in total.
     */
    private static final int MAX_HANDLES = 20;

    /**
     * Three coordinates per point: 3 × MAX_POINTS_PER_TRACK.
     */
    private static final int MAX_COORDINATES = 1500;
    /**
     * Bisection in projectOntoTrack stops once its two bounds are this close in track distance.
     */
    private static final int MAX_DISTANCE_TOLERANCE = 65;

    // --- State ---
    private int totalLength;
    private int pointCount;

    // --- Point data ---
    private int[] points;           // XYZ positions (3 ints per point)
    private int[] tangents;         // XYZ tangent vectors (3 ints per point)
    private int[] scaledTangents;          // Pre-scaled tangents × segment length (3 ints per point)
    /**
     * Entry i is the length from point i to point i + 1. The last entry stays 0 unless a looped
     * recomputeTangents sets the closing segment.
     */
    private int[] segmentLengths;
    private int[] inverseSegmentLengths;    // Fixed-point inverse segment lengths
    /**
     * Entry 0 is always 0, and entry i is the sum of segmentLengths[0..i-1].
     */
    private int[] distances;        // Cumulative distance at each point
    /**
     * These are stored as signed bytes, so only the low 8 bits are kept. Piece numbers above 127
     * read back negative and never match in findPieceStart.
     */
    private byte[] curves;
    private byte[] pieceFlags;
    private byte[] pieceIndices;

    // --- Handle system ---
    /** Cached segment index per handle. */
    private int[] handleSegments = new int[MAX_HANDLES];
    /** Current position along the track in world units. */
    private int[] handlePositions = new int[MAX_HANDLES];
    /** Cached spline position per handle (3 ints per handle). */
    private int[][] handlePoints = new int[MAX_HANDLES][3];
    /** Cached spline derivative per handle (3 ints per handle). */
    private int[][] handleTangents = new int[MAX_HANDLES][3];
    /** Per-handle vectors, cleared when a handle is added (3 ints per handle). */
    private int[][] velocities = new int[MAX_HANDLES][3];
    /** Dirty flags — bit 0 indicates the handle needs re-evaluation. */
    private byte[] dirtyFlags = new byte[MAX_HANDLES];
    /** Next handle index. */
    private int handleCount;

    // --- Shared scratch vectors ---
    private static int[] scratchA = new int[3];
    /**
     * Static, so every TrackSpline instance shares them, and calls on different instances must not
     * run at the same time. evaluateSegment overwrites A to D, which is why projectOntoTrack keeps
     * its points in E and F across those calls.
     */
    private static int[] scratchB = new int[3];
    private static int[] scratchC = new int[3];
    private static int[] scratchD = new int[3];
    private static int[] scratchE = new int[3];
    private static int[] scratchF = new int[3];

    public TrackSpline() {
        reset();
    }

    /**
     * Resets the spline to an empty state, allocating fresh point arrays.
     */
    public final void reset() {
        points = new int[MAX_COORDINATES];
        tangents = new int[MAX_COORDINATES];
        scaledTangents = new int[MAX_COORDINATES];
        segmentLengths = new int[MAX_POINTS_PER_TRACK];
        inverseSegmentLengths = new int[MAX_POINTS_PER_TRACK];
        distances = new int[MAX_POINTS_PER_TRACK];
        curves = new byte[MAX_POINTS_PER_TRACK];
        pieceFlags = new byte[MAX_POINTS_PER_TRACK];
        pieceIndices = new byte[MAX_POINTS_PER_TRACK];
        pointCount = 0;
    }

    /**
     * Appends a point to the spline, updating cumulative distance and segment data.
     * @param x world X
     * @param y world Y
     * @param z world Z
     * @param curve curve code
     * @param flags piece flags
     * @param piece the track piece the point belongs to
     */
    public final void addPoint(int x, int y, int z, int curve, int flags, int piece) {
        int[] pts = this.points;
        int[] sl = this.segmentLengths;
        int[] inverseLengths = this.inverseSegmentLengths;

        if (pointCount == 0) {
            totalLength = 0;
        } else {
            // The new point closes the segment that starts at the previous point, so the length is
            // stored at the previous index.
            int prevIdx = pointCount - 1;
            int prevBase = prevIdx * 3;
            int[] delta = scratchA;
            delta[0] = pts[prevBase]     - x;
            delta[1] = pts[prevBase + 1] - y;
            delta[2] = pts[prevBase + 2] - z;
            int segLen = FixedMath.sqrt(FixedMath.squaredLength(delta));
            sl[prevIdx] = segLen;
            // A repeated point gives a zero-length segment; storing 0 here avoids dividing by
            // zero.
            inverseLengths[prevIdx] = segLen == 0 ? 0 : FixedMath.div(65536, segLen);
            totalLength += segLen;
        }

        int base = pointCount * 3;
        pts[base]     = x;
        pts[base + 1] = y;
        pts[base + 2] = z;

        curves[pointCount] = (byte) curve;
        pieceFlags[pointCount] = (byte) flags;
        pieceIndices[pointCount] = (byte) piece;
        // This excludes any closing segment back to point 0; recomputeTangents adds that for
        // looped tracks.
        distances[pointCount] = totalLength;

        pointCount++;
    }

    /**
     * Recomputes tangents and scaled tangents from current points.
     * Uses central-difference with special-cased first/last for non-looping tracks.
     * @param isLooped true if the last point connects back to the first
     */
    public final void recomputeTangents(boolean isLooped) {
        int[] pts = this.points;
        int[] tans = this.tangents;
        int[] scaled = this.scaledTangents;

        // Shared scratch vectors
        int[] fwd = scratchA;
        int[] bwd = scratchB;
        int[] avg = scratchC;

        // Walks every point once, starting at index 1 and ending at index 0
        int i = 1;
        // Needs at least two points. With none, the modulo divides by zero; with one, i never
        // returns to 1 and the loop does not end.
        do {
            int nextIdx = (i + 1) % pointCount;
            int prevIdx = (i - 1 + pointCount) % pointCount;

            int curBase  = i * 3;
            int nextBase = nextIdx * 3;
            int prevBase = prevIdx * 3;

            // On an open track the last point has no next point, so only the incoming direction
            // shapes its tangent.
            if (!isLooped && i == pointCount - 1) {
                fwd[0] = 0; fwd[1] = 0; fwd[2] = 0;
            } else {
                fwd[0] = pts[nextBase]     - pts[curBase];
                fwd[1] = pts[nextBase + 1] - pts[curBase + 1];
                fwd[2] = pts[nextBase + 2] - pts[curBase + 2];
                FixedMath.normalize(fwd);
            }

            // Only reached when i wraps to 0. On an open track the first point takes the outgoing
            // direction alone.
            if (!isLooped && i == 0) {
                bwd[0] = 0; bwd[1] = 0; bwd[2] = 0;
            } else {
                bwd[0] = pts[prevBase]     - pts[curBase];
                bwd[1] = pts[prevBase + 1] - pts[curBase + 1];
                bwd[2] = pts[prevBase + 2] - pts[curBase + 2];
                FixedMath.normalize(bwd);
            }

            // bwd points backwards, so subtracting it adds the incoming direction. On a straight
            // run, fwd = (1,0,0) and bwd = (-1,0,0) give (2,0,0), which normalizes back to the
            // run's direction.
            avg[0] = fwd[0] - bwd[0];
            avg[1] = fwd[1] - bwd[1];
            avg[2] = fwd[2] - bwd[2];
            FixedMath.normalize(avg);

            System.arraycopy(avg, 0, tans, curBase, 3);
        } while ((i = (i + 1) % pointCount) != 1);

        // Loop closure: compute final segment length
        if (isLooped) {
            // Must run before the scaling loop, which reads segmentLengths[lastIdx].
            int lastIdx = pointCount - 1;
            int lastBase = lastIdx * 3;
            fwd[0] = pts[0] - pts[lastBase];
            fwd[1] = pts[1] - pts[lastBase + 1];
            fwd[2] = pts[2] - pts[lastBase + 2];
            int segLen = FixedMath.sqrt(FixedMath.squaredLength(fwd));
            segmentLengths[lastIdx] = segLen;
            this.inverseSegmentLengths[lastIdx] = segLen == 0 ? 0 : FixedMath.div(65536, segLen);
            // Rebuilt from distances instead of added to totalLength, so repeated calls do not
            // count the closing segment twice.
            totalLength = distances[lastIdx] + segLen;
        }

        // Pre-scale tangents by segment length for Hermite evaluation
        for (int j = 0; j < pointCount; j++) {
            int base = j * 3;
            // For the last point of an open track this length is normally 0, so its scaled tangent
            // is 0.
            int segLen = segmentLengths[j];
            scaled[base]     = FixedMath.mul(tans[base],     segLen);
            scaled[base + 1] = FixedMath.mul(tans[base + 1], segLen);
            scaled[base + 2] = FixedMath.mul(tans[base + 2], segLen);
        }
    }

    public final int getTotalLength() {
        return totalLength;
    }

    public final int getPointCount() {
        return pointCount;
    }

    public final int getDistanceAt(int idx) {
        return distances[idx];
    }

    /**
     * Finds the distance of the first point of a track piece.
     * @param piece the piece to search for
     * @return distance, or 0 if not found
     */
    public final int findPieceStart(int piece) {
        for (int i = 0; i < pointCount; i++) {
            if (pieceIndices[i] == piece) {
                return distances[i];
            }
        }
        return 0;
    }

    public final int getCurve(int idx) {
        return curves[idx];
    }

    public final int getPieceFlags(int idx) {
        return pieceFlags[idx];
    }

    public final int getPieceIndex(int idx) {
        return pieceIndices[idx];
    }

    // --- Handle system ---

    /**
     * Creates a new handle at distance 0 with zero-initialized state.
     * @return the new handle index
     */
    public final int addHandle() {
        // Indices are handed out in order and never reused.
        int idx = handleCount++;
        handleSegments[idx] = 0;
        handlePositions[idx] = 0;
        handlePoints[idx][0] = 0;
        handlePoints[idx][1] = 0;
        handlePoints[idx][2] = 0;
        handleTangents[idx][0] = 0;
        handleTangents[idx][1] = 0;
        handleTangents[idx][2] = 0;
        velocities[idx][0] = 0;
        velocities[idx][1] = 0;
        velocities[idx][2] = 0;
        dirtyFlags[idx] = 1;
        return idx;
    }

    /**
     * Returns the segment the handle lies in.
     * @param handle handle index
     * @return index of the segment the handle lies in
     */
    public final int getHandleSegment(int handle) {
        updateHandle(handle);
        return handleSegments[handle];
    }

    /**
     * Sets the handle's position along the track, wrapping around if needed.
     * @param handle handle index
     * @param distance new position in world units
     */
    public final void setHandlePosition(int handle, int distance) {
        int wrapped = wrapPosition(distance);
        // Only a real change marks the handle dirty, so setting the same position again keeps the
        // cached evaluation.
        if (handlePositions[handle] != wrapped) {
            handlePositions[handle] = wrapped;
            dirtyFlags[handle] |= 1;
        }
    }

    /**
     * Wraps a position to [0, totalLength].
     */
    public final int wrapPosition(int distance) {
        // Corrects by one lap at most in each direction. With totalLength 1000, 1200 gives 200 and
        // -300 gives 700, but 2500 gives 1500. totalLength itself is kept and not mapped to 0.
        if (distance > totalLength) distance -= totalLength;
        if (distance < 0) distance += totalLength;
        return distance;
    }

    public final int getHandlePosition(int handle) {
        return handlePositions[handle];
    }

    /**
     * Returns the spline derivative at the handle's position.
     * @return cached derivative vector (3 ints)
     */
    public final int[] getHandleTangent(int handle) {
        // Returns the cached array itself. It is the derivative with respect to the segment
        // parameter, so it is not normalized and its length grows with the segment length.
        updateHandle(handle);
        return handleTangents[handle];
    }

    /**
     * Computes the signed distance between two handles, accounting for loop wrapping.
     * Returns the shortest signed distance: negative means b is behind a.
     */
    public final int getHandleDistance(int a, int b) {
        int posA = handlePositions[a];
        int posB = handlePositions[b];
        int delta = posB - posA;
        // With totalLength 1000, a at 900 and b at 100 give 100 - 900 = -800. That is below -500,
        // so the result is +200: b is 200 ahead across the wrap.
        if (delta > (totalLength >> 1)) {
            delta -= totalLength;
        } else if (delta < (-totalLength >> 1)) {
            delta += totalLength;
        }
        return delta;
    }

    /**
     * Advances a handle along the spline by a delta amount.
     * @param handle handle index
     * @param distance distance to advance
     */
    public final void moveHandle(int handle, int distance) {
        // A move longer than one lap is wrapped only once by wrapPosition.
        setHandlePosition(handle, handlePositions[handle] + distance);
    }

    /**
     * Re-evaluates the handle if its dirty flag is set.
     */
    private void updateHandle(int handle) {
        // Evaluation is lazy: position changes only set bit 0, and the spline is evaluated on the
        // next query. addHandle sets the bit so that the first query fills the cache.
        if ((dirtyFlags[handle] & 1) != 0) {
            handleSegments[handle] = evaluateSegment(handlePositions[handle], handlePoints[handle], handleTangents[handle], null);
            dirtyFlags[handle] &= ~1;
        }
    }

    /**
     * Projects a world point onto the curve using bisection.
     * @param outResult output: [distance of the point from the track, signed by side; distance along the track]
     * @param worldX point X
     * @param worldZ point Z
     * @param piece piece index to determine search range
     */
    public final void projectOntoTrack(int[] outResult, int worldX, int worldZ, int piece) {
        int nextPiece = piece + 1;
        // Assumes the last point carries the highest piece number. The count is that number plus
        // one, and the piece after the last one wraps to 0.
        int pieceCount = pieceIndices[pointCount - 1] + 1;
        if (nextPiece >= pieceCount) {
            nextPiece -= pieceCount;
        }

        int low = findPieceStart(piece);
        int high;
        high = findPieceStart(nextPiece);
        // findPieceStart returns 0 both for a missing piece and for a piece starting at distance
        // 0, such as the wrap to piece 0. Either way, the search runs to the end of the track.
        if (high == 0) high = totalLength;

        int[] vLow = scratchE;
        int[] vHigh = scratchF;

        while (true) {
            evaluateSegment(low, vLow, null, null);
            evaluateSegment(high, vHigh, null, null);

            // Only X and Z count; height is ignored.
            int dLow = FixedMath.distance(vLow[0] - worldX, vLow[2] - worldZ);
            int dHigh = FixedMath.distance(vHigh[0] - worldX, vHigh[2] - worldZ);
            int mid = (high + low) >> 1;

            // The farther bound moves to the midpoint. This finds the nearest point only if the
            // distance to the point falls and then rises once over the range.
            if (dLow < dHigh) {
                high = mid;
            } else {
                low = mid;
            }

            if (Math.abs(low - high) <= MAX_DISTANCE_TOLERANCE) {
                mid = (high + low) >> 1;
                outResult[1] = mid;

                // vHigh now receives the tangent at mid instead of a position.
                evaluateSegment(mid, vLow, vHigh, null);

                int dx = vLow[0] - worldX;
                int dz = vLow[2] - worldZ;
                int lateralOffset = FixedMath.distance(dx, dz);

                // Z component of offset × tangent in the XZ plane, so points on opposite sides of
                // the track get opposite signs.
                int cross = FixedMath.mul(dx, vHigh[2]) - FixedMath.mul(dz, vHigh[0]);
                if (cross < 0) lateralOffset = -lateralOffset;

                outResult[0] = lateralOffset;
                return;
            }
        }
    }

    /**
     * Finds the segment index containing the given distance.
     * @param distance world distance along track
     * @return segment index
     */
    public final int findSegment(int distance) {
        int[] segLen = this.segmentLengths;
        int accumulated = 0;
        int seg = 0;
        // The strict comparison puts a distance exactly on a boundary into the earlier segment.
        // With lengths 100 and 200, distance 100 gives segment 0 at its end and 101 gives segment
        // 1. A negative distance gives segment 0.
        while (accumulated + segLen[seg] < distance) {
            accumulated += segLen[seg];
            if (++seg == pointCount) seg = 0;
        }
        return seg;
    }

    /**
     * Evaluates the Hermite spline at a world distance.
     * Outputs position and/or tangent.
     * @param distance world distance
     * @param position position output, or null
     * @param tangent tangent output, or null
     * @param unused unused
     * @return segment index
     */
    private int evaluateSegment(int distance, int[] position, int[] tangent, int[] unused) {
        int seg = findSegment(distance);
        int nextSeg = seg + 1;
        if (nextSeg >= pointCount) nextSeg = 0;

        int curBase = seg * 3;
        int nextBase = nextSeg * 3;
        // t is the 16.16 fraction of the way along the segment, matching the >> 16 below: 0 at the
        // start point and 65536 at the end.
        int t = FixedMath.mul(distance - distances[seg], inverseSegmentLengths[seg]);

        int[] tans = this.tangents;
        int[] endTangent = scratchA;
        int[] startPoint = scratchB;
        int[] endPoint = scratchC;
        int[] startTangent = scratchD;

        int segLen = segmentLengths[seg];
        // Scaled by this segment's length here instead of read from scaledTangents, because
        // scaledTangents scales each point's tangent by the length of the segment that point
        // starts.
        endTangent[0] = FixedMath.mul(tans[nextBase],     segLen);
        endTangent[1] = FixedMath.mul(tans[nextBase + 1], segLen);
        endTangent[2] = FixedMath.mul(tans[nextBase + 2], segLen);

        System.arraycopy(points, nextBase, endPoint, 0, 3);
        System.arraycopy(points, curBase, startPoint, 0, 3);
        System.arraycopy(scaledTangents, curBase, startTangent, 0, 3);

        if (position != null) {
            int p0x = startPoint[0], p0y = startPoint[1], p0z = startPoint[2];
            int p1x = endPoint[0], p1y = endPoint[1], p1z = endPoint[2];
            int t0x = startTangent[0], t0y = startTangent[1], t0z = startTangent[2];
            int t1x = endTangent[0], t1y = endTangent[1], t1z = endTangent[2];

            // Cubic coefficient: 2*p0 - 2*p1 + t0 + t1
            int k3x = (p0x << 1) + (p1x * -2) + t0x + t1x;
            int k3y = (p0y << 1) + (p1y * -2) + t0y + t1y;
            int k3z = (p0z << 1) + (p1z * -2) + t0z + t1z;

            // Quadratic coefficient: -3*p0 + 3*p1 - 2*t0 - t1
            int k2x = (p0x * -3) + (p1x * 3) + (t0x * -2) - t1x;
            int k2y = (p0y * -3) + (p1y * 3) + (t0y * -2) - t1y;
            int k2z = (p0z * -3) + (p1z * 3) + (t0z * -2) - t1z;

            // At t = 65536 the terms sum to k3 + k2 + k1 = p1 - p0, so the curve ends exactly on
            // the next point.
            int k1x = t0x, k1y = t0y, k1z = t0z;
            int tt = FixedMath.mul(t, t);
            int ttt = FixedMath.mul(t, tt);

            // The products are summed as long before the shift, because t³ times a coefficient can
            // exceed the int range.
            position[0] = p0x + (int) (((long) ttt * k3x + (long) tt * k2x + (long) t * k1x) >> 16);
            position[1] = p0y + (int) (((long) ttt * k3y + (long) tt * k2y + (long) t * k1y) >> 16);
            position[2] = p0z + (int) (((long) ttt * k3z + (long) tt * k2z + (long) t * k1z) >> 16);
        }

        if (tangent != null) {
            int p0x = startPoint[0], p0y = startPoint[1], p0z = startPoint[2];
            int p1x = endPoint[0], p1y = endPoint[1], p1z = endPoint[2];
            int t0x = startTangent[0], t0y = startTangent[1], t0z = startTangent[2];
            int t1x = endTangent[0], t1y = endTangent[1], t1z = endTangent[2];

            // First derivative coefficients
            int k3x = (p0x * 6) + (p1x * -6) + (t0x * 3) + (t1x * 3);
            int k3y = (p0y * 6) + (p1y * -6) + (t0y * 3) + (t1y * 3);
            int k3z = (p0z * 6) + (p1z * -6) + (t0z * 3) + (t1z * 3);

            int k2x = (p0x * -6) + (p1x * 6) + (t0x * -4) + (t1x * -2);
            int k2y = (p0y * -6) + (p1y * 6) + (t0y * -4) + (t1y * -2);
            int k2z = (p0z * -6) + (p1z * 6) + (t0z * -4) + (t1z * -2);

            int tt = FixedMath.mul(t, t);

            tangent[0] = t0x + (int) (((long) tt * k3x + (long) t * k2x) >> 16);
            tangent[1] = t0y + (int) (((long) tt * k3y + (long) t * k2y) >> 16);
            tangent[2] = t0z + (int) (((long) tt * k3z + (long) t * k2z) >> 16);
        }

        return seg;
    }
}
