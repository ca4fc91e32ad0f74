/*
 * Integer 16.16 fixed-point helpers. Products and quotients are widened to long before shifting,
 * so 32-bit inputs do not overflow partway through. Trig and square roots go through double and
 * are converted back. The vector helpers treat an int array as x, y, z, plus w at index 3 for
 * quaternions.
 */
package unnamed;

/** 16.16 fixed point arithmetic (65536 = 1.0); angles are 16.16 radians. */
final class FixedMath {
    static final int ONE = 65536;
    /**
     * 205887 is pi times 65536, rounded down; wrapAngle uses it as the half-turn.
     */
    static final int PI = 205887;

    /**
     * Example: mul(98304, 32768) = (98304 × 32768) >> 16 = 49152, that is 1.5 × 0.5 = 0.75.
     */
    static int mul(int a, int b) { return (int) (((long) a * b) >> 16); }

    /** Twice the product: the 2xy terms of the quaternion matrix in Matrix4.rotate. */
    static int mulTwice(int a, int b) { return (int) (((long) a * b) >> 15); }

    /**
     * The dividend is shifted up 16 before dividing so the quotient stays 16.16; a b of zero
     * throws ArithmeticException.
     */
    static int div(int a, int b) { return (int) (((long) a << 16) / b); }

    static int lerp(int a, int b, int t) { return a + mul(b - a, t); }

    /** Where x lies between lo and hi, clamped to 0..1. */
    static int invLerp(int lo, int hi, int x) { return x <= lo ? 0 : (x >= hi ? ONE : div(x - lo, hi - lo)); }

    static int sin(int a) { return (int) (Math.sin(a / 65536.0) * ONE); }

    static int cos(int a) { return (int) (Math.cos(a / 65536.0) * ONE); }

    /** Angle of (x, y) in (-pi, pi]. */
    static int atan2(int y, int x) {
        if (x == 0 && y == 0) return 0;
        double ax = Math.abs((double) x), ay = Math.abs((double) y);
        double z = ax > ay ? ay / ax : ax / ay;
        // Polynomial approximation of atan(z) for z in 0..1; the next three lines fold it into the
        // right octant and quadrant, so (y 65536, x 0) gives pi/2, about 102943.
        double r = 0.7853981634 * z - z * (z - 1) * (0.2447 + 0.0663 * z);
        if (ay > ax) r = 1.5707963268 - r;
        if (x < 0) r = 3.1415926536 - r;
        if (y < 0) r = -r;
        return (int) (r * ONE);
    }

    /** 16.16 degrees to 16.16 radians. */
    static int toRadians(int degrees) { return (int) (degrees * Math.PI / 180); }

    /**
     * Multiplying by 65536 before the root keeps the result 16.16: 262144 (4.0) gives 131072
     * (2.0).
     */
    static int sqrt(int v) { return v <= 0 ? 0 : (int) Math.sqrt(v * 65536.0); }

    static int squaredLength(int[] v) { return mul(v[0], v[0]) + mul(v[1], v[1]) + mul(v[2], v[2]); }

    static int squaredQuaternionLength(int[] q) { return squaredLength(q) + mul(q[3], q[3]); }

    static int dot(int[] a, int[] b) { return mul(a[0], b[0]) + mul(a[1], b[1]) + mul(a[2], b[2]); }

    /**
     * Works in doubles on the raw components, then scales each to unit length in 16.16; a zero
     * vector is left unchanged.
     */
    static void normalize(int[] v) {
        double len = Math.sqrt((double) v[0] * v[0] + (double) v[1] * v[1] + (double) v[2] * v[2]);
        if (len == 0) return;
        for (int i = 0; i < 3; ++i) v[i] = (int) (v[i] * (double) ONE / len);
    }

    static int normalize(int v) { return sign(v) * ONE; }

    /**
     * Takes the root of the raw squares without any shift, so the result is in the same units as x
     * and z.
     */
    static int distance(int x, int z) { return (int) Math.sqrt((double) x * x + (double) z * z); }

    static int wrapAngle(int a) {
        while (a > PI) a -= 2 * PI;
        while (a <= -PI) a += 2 * PI;
        return a;
    }

    static int sign(int x) { return x > 0 ? 1 : (x < 0 ? -1 : 0); }
}
