/*
 * Checks the 16.16 fixed-point helpers against known values. Each int holds a number times 65536,
 * so 3 << 16 is 3.0, ONE / 2 is 0.5 and 25 << 15 is 12.5. Several cases use large operands, so
 * they pass only if the helpers keep the intermediate results within range.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** 16.16 fixed point: products, quotients, lengths, angles, and the matrix and spline that place track pieces. */
public class FixedMathTest {
    static final int ONE = FixedMath.ONE;

    @Test(timeout = 5000)
    public void arithmeticKeepsSixteenFractionBitsWithoutOverflow() {
        // 3.0 times 0.5 gives 1.5, which is 3 << 15; the next line checks that a negative operand
        // keeps its sign.
        assertEquals(3 << 15, FixedMath.mul(3 << 16, ONE / 2));
        assertEquals(-(3 << 15), FixedMath.mul(-(3 << 16), ONE / 2));
        // The raw operands 6553600 and 19660800 multiply past int range, yet 100 times 300 must
        // come back as exactly 30000.
        assertEquals(30000 << 16, FixedMath.mul(100 << 16, 300 << 16));
        assertEquals(ONE / 4, FixedMath.div(ONE, 4 << 16));
        assertEquals(-(3 << 16), FixedMath.div(-(6 << 16), 2 << 16));
        // 3000 << 16 shifted up another 16 bits would not fit in an int, so this quotient of 1000
        // shows that div keeps its intermediate within range.
        assertEquals(1000 << 16, FixedMath.div(3000 << 16, 3 << 16));
        assertEquals(15 << 16, FixedMath.lerp(10 << 16, 20 << 16, ONE / 2));
        // 5 is below the range 10..20 and gives 0; 12.5 gives (12.5 - 10) / 10 = 0.25; 30 is above
        // the range and gives ONE.
        assertEquals(0, FixedMath.invLerp(10 << 16, 20 << 16, 5 << 16));
        assertEquals(ONE / 4, FixedMath.invLerp(10 << 16, 20 << 16, 25 << 15));
        assertEquals(ONE, FixedMath.invLerp(10 << 16, 20 << 16, 30 << 16));
        assertEquals(3 << 16, FixedMath.sqrt(9 << 16));
        assertEquals(5 << 16, FixedMath.distance(3 << 16, 4 << 16));
        // 3000² + 4000² in 16.16 exceeds int range, and the result must still be the exact 5000.
        assertEquals(5000 << 16, FixedMath.distance(3000 << 16, 4000 << 16));
        int[] v = {3 << 16, 0, 4 << 16};
        FixedMath.normalize(v);
        // Normalizing (3, 0, 4) gives about (0.6, 0, 0.8). Rounding allows up to 4 raw units off
        // ONE, and its dot product with the x axis is 3/5.
        assertEquals(ONE, FixedMath.squaredLength(v), 4);
        assertEquals(ONE * 3 / 5, FixedMath.dot(v, new int[] {ONE, 0, 0}), 2);
    }

    @Test(timeout = 5000)
    public void anglesComeBackInTheirQuadrant() {
        assertEquals(FixedMath.PI, FixedMath.toRadians(180 << 16), 1);
        assertEquals(ONE, FixedMath.sin(FixedMath.PI / 2), 2);
        assertEquals(-ONE, FixedMath.cos(FixedMath.PI), 2);
        // The steps from -165 to 180 cover all four quadrants. The length 7 shows that atan2
        // depends only on the ratio, within 150 raw units, about 0.0023 rad.
        for (int degrees = -165; degrees <= 180; degrees += 15) {
            int a = FixedMath.toRadians(degrees << 16);
            assertEquals(degrees + "°", a, FixedMath.atan2(FixedMath.sin(a) * 7, FixedMath.cos(a) * 7), 150);
            // Adding one turn or subtracting two turns must wrap back to the same angle.
            assertEquals(a, FixedMath.wrapAngle(a + 2 * FixedMath.PI));
            assertEquals(a, FixedMath.wrapAngle(a - 4 * FixedMath.PI));
        }
        // -PI wraps to PI, so the wrapped range includes PI but not -PI; that is why the loop
        // starts above -180.
        assertEquals(FixedMath.PI, FixedMath.wrapAngle(-FixedMath.PI));
    }

    @Test(timeout = 5000)
    public void aPieceMatrixTurnsAboutItsOriginThenMovesIt() {
        Matrix4 m = new Matrix4();
        m.translate(10 << 16, 5 << 16, 20 << 16);
        // The rotation applies before the translation. A 90° turn about Y takes (1, 0, 0) to (0,
        // 0, -1), and the move then gives (10, 5, 19), within 64 raw units (1/1024).
        m.rotate(90 << 16, 0, ONE, 0);
        int[] p = {ONE, 0, 0, ONE};
        m.transform(p);
        assertEquals(10 << 16, p[0], 64);
        assertEquals(5 << 16, p[1], 64);
        assertEquals(19 << 16, p[2], 64);
        // The -90° turn cancels the first, so (1, 0, 0) only moves, to (11, 5, 20).
        m.rotate(-90 << 16, 0, ONE, 0);
        int[] q = {ONE, 0, 0, ONE};
        m.transform(q);
        assertEquals(11 << 16, q[0], 64);
        assertEquals(20 << 16, q[2], 64);
    }

    @Test(timeout = 5000)
    public void aLoopedTrackKeepsItsLengthWhenItsTangentsAreComputedAgain() {
        TrackSpline track = new TrackSpline();
        // The four points are corners of a 100-by-100 square, closed into a loop of length 400.
        track.addPoint(0, 0, 0, 0, 0, 0);
        track.addPoint(100 << 16, 0, 0, 0, 0, 0);
        track.addPoint(100 << 16, 0, 100 << 16, 0, 0, 1);
        track.addPoint(0, 0, 100 << 16, 0, 0, 1);
        track.recomputeTangents(true);
        assertEquals(400 << 16, track.getTotalLength(), 64);
        // Computing the tangents a second time must leave the length unchanged.
        track.recomputeTangents(true);
        assertEquals(400 << 16, track.getTotalLength(), 64);
    }
}
