/*
 * Holds a 4x4 matrix of 16.16 fixed-point numbers in row-major order, with the translation in
 * elements 3, 7 and 11. translate, scale and rotate each post-multiply the current matrix in
 * place, so their calls compose in the order they are made. transform applies the result to a
 * four-element vector. Arithmetic goes through FixedMath, and multiply-accumulate steps widen to
 * long before shifting back by 16 bits. The static scratch arrays and matrix are shared by every
 * instance, so calls on different threads must not overlap.
 */
package unnamed;

public final class Matrix4
{
    /**
     * 1.0 is 0x00010000 in 16.16, so this diagonal forms the identity matrix.
     */
    private static final int[] IDENTITY =
    {
        0x00010000, 0x00000000, 0x00000000, 0x00000000,
        0x00000000, 0x00010000, 0x00000000, 0x00000000,
        0x00000000, 0x00000000, 0x00010000, 0x00000000,
        0x00000000, 0x00000000, 0x00000000, 0x00010000
    };

    /**
     * Temporary vectors reused by translate and rotate instead of allocating one on each call.
     */
    private static final int[] scratchA = new int[4];
    private static final int[] scratchB = new int[4];
    /**
     * Rotation matrix rebuilt by each rotate call.
     */
    private static final Matrix4 scratch = new Matrix4();

    /**
     * Row-major: element r * 4 + c is row r, column c.
     */
    private final int[] elements = new int[16];

    public Matrix4()
    {
        reset();
    }

    public final void reset()
    {
        System.arraycopy(IDENTITY, 0, elements, 0, 16);
    }

    /**
     * Post-multiplies by a translation of (x, y, z): each row's last entry grows by FixedMath.dot
     * of that row's first three entries and the offset.
     */
    public final void translate(int x, int y, int z)
    {
        int row = 0;

        int[] vec;
        int[] elements;
        int[] col;

        vec = scratchA;
        vec[0] = x; vec[1] = y; vec[2] = z;

        col    = scratchB;
        elements = this.elements;

        /// Apply the dot product with all the elements and their translation.
        System.arraycopy(elements, row,     col, 0, 3);
        elements[3] += FixedMath.dot(col, vec);

        System.arraycopy(elements, row + 4, col, 0, 3);
        elements[7]  += FixedMath.dot(col, vec);

        System.arraycopy(elements, row + 8, col, 0, 3);
        elements[11] += FixedMath.dot(col, vec);

        System.arraycopy(elements, row + 12, col, 0, 3);
        elements[15] += FixedMath.dot(col, vec);
    }

    /**
     * Multiplies columns 0, 1 and 2 of every row by x, y and z, post-multiplying by a scale
     * matrix; the translation column is left as it is, so an earlier translate is not scaled.
     */
    public final void scale(int x, int y, int z)
    {
        int[] elements = this.elements;

        elements[0]  = FixedMath.mul(elements[0],  x);
        elements[1]  = FixedMath.mul(elements[1],  y);
        elements[2]  = FixedMath.mul(elements[2],  z);

        elements[4]  = FixedMath.mul(elements[4],  x);
        elements[5]  = FixedMath.mul(elements[5],  y);
        elements[6]  = FixedMath.mul(elements[6],  z);

        elements[8]  = FixedMath.mul(elements[8],  x);
        elements[9]  = FixedMath.mul(elements[9],  y);
        elements[10] = FixedMath.mul(elements[10], z);

        elements[12] = FixedMath.mul(elements[12], x);
        elements[13] = FixedMath.mul(elements[13], y);
        elements[14] = FixedMath.mul(elements[14], z);
    }

    /**
     * Builds a rotation from a half-angle quaternion, turns it into a 3x3 matrix in the shared
     * scratch matrix, and post-multiplies the upper three rows of this matrix by it; the bottom
     * row is not changed. A zero angle returns at once and leaves the matrix untouched.
     */
    public final void rotate(int degrees, int x, int y, int z)
    {
        if (degrees == 0) return;

        int radians = FixedMath.toRadians(degrees);

        // A quaternion uses half the angle, so sine and cosine are taken of radians >> 1.
        int sin = FixedMath.sin(radians >> 1);
        int cos = FixedMath.cos(radians >> 1);

        // Only the y axis contributes to the rotation.
        int qx  = FixedMath.mul(sin, 0);
        int qy  = FixedMath.mul(sin, y);
        int qz  = FixedMath.mul(sin, 0);
        int qw  = cos;

        int[] quaternion = scratchA;
        {
            quaternion[0]    = qx;
            quaternion[1]    = qy;
            quaternion[2]    = qz;
            quaternion[3]    = qw ;
        }

        /// Setup the transformation matrix.
        Matrix4 rotation = scratch;
        {
            rotation.reset();

            // Dividing each component by the quaternion's length keeps the resulting matrix free
            // of scaling.
            int inverseLength = 0;
            {
                int squaredLength  = FixedMath.squaredQuaternionLength(quaternion);
                int length  = FixedMath.sqrt(squaredLength);
                inverseLength  = FixedMath.div(0x00010000, length);
            }

            quaternion[0] = FixedMath.mul(qx , inverseLength);
            quaternion[1] = FixedMath.mul(qy , inverseLength);
            quaternion[2] = FixedMath.mul(qz , inverseLength);
            quaternion[3] = FixedMath.mul(qw , inverseLength);

            {
                // These pairwise products feed the quaternion-to-matrix formulas below, where each
                // diagonal entry is 1.0 minus two of the squared terms.
                int x2  = FixedMath.mulTwice (quaternion[0], quaternion[0]);
                int xy  = FixedMath.mulTwice (quaternion[0], quaternion[1]);
                int xz  = FixedMath.mulTwice (quaternion[0], quaternion[2]);
                int xw  = FixedMath.mulTwice (quaternion[0], quaternion[3]);

                int y2  = FixedMath.mulTwice (quaternion[1], quaternion[1]);
                int yz  = FixedMath.mulTwice (quaternion[1], quaternion[2]);
                int yw  = FixedMath.mulTwice (quaternion[1], quaternion[3]);

                int z2  = FixedMath.mulTwice (quaternion[2], quaternion[2]);
                int zw  = FixedMath.mulTwice (quaternion[2], quaternion[3]);

                int[] e = rotation.elements;

                e[0]  = 0x00010000 - (y2 + z2);
                e[1]  = xy - zw;
                e[2]  = xz + yw;

                e[4]  = xy + zw;
                e[5]  = 0x00010000 - (x2 + z2);
                e[6]  = yz - xw;

                e[8]  = xz - yw;
                e[9]  = yz + xw;
                e[10] = 0x00010000 - (x2 + y2);
            }
        }

        /// Multiply this matrix by the rotation.
        {
            int row = 0;

            long m11, m12, m13, m14;
            long m21, m22, m23, m24;
            long m31, m32, m33, m34;

            long col1, col2, col3, col4;

            /// Move the upper three rows of the rotation into local variables.
            {
                // Entries 3, 7 and 11 of the rotation are 0 after reset, so m14, m24 and m34 add
                // nothing and only col4 carries the old translation.
                int[] e = rotation.elements;

                m11 = e[row];
                m12 = e[row + 1];
                m13 = e[row + 2];
                m14 = e[row + 3];

                m21 = e[row + 4];
                m22 = e[row + 5];
                m23 = e[row + 6];
                m24 = e[row + 7];

                m31 = e[row + 8];
                m32 = e[row + 9];
                m33 = e[row + 10];
                m34 = e[row + 11];
            }

            /// Multiply the first row of this matrix by the rotation.
            {
                int[] e = this.elements;

                // The row's four values are copied first because every new entry needs the old
                // ones.
                col1 = e[0];
                col2 = e[1];
                col3 = e[2];
                col4 = e[3];

                e[0] = (int)(((col1 * m11) + (col2 * m21) + (col3 * m31)) >> 16);
                e[1] = (int)(((col1 * m12) + (col2 * m22) + (col3 * m32)) >> 16);
                e[2] = (int)(((col1 * m13) + (col2 * m23) + (col3 * m33)) >> 16);
                // col4 << 16 lifts the old translation to the 32 fractional bits of the products,
                // so it comes through the >> 16 unchanged.
                e[3] = (int)((((col1 * m14) + (col2 * m24) + (col3 * m34)) + (col4 << 16)) >> 16);
            }

            /// Multiply the second row of this matrix by the rotation.
            {
                int[] e = this.elements;

                col1 = e[4];
                col2 = e[5];
                col3 = e[6];
                col4 = e[7];

                e[4] = (int)(((col1 * m11) + (col2 * m21) + (col3 * m31)) >> 16);
                e[5] = (int)(((col1 * m12) + (col2 * m22) + (col3 * m32)) >> 16);
                e[6] = (int)(((col1 * m13) + (col2 * m23) + (col3 * m33)) >> 16);
                e[7] = (int)((((col1 * m14) + (col2 * m24) + (col3 * m34)) + (col4 << 16)) >> 16);
            }

            /// Multiply the third row of this matrix by the rotation.
            {
                int[] e = this.elements;

                col1 = e[8];
                col2 = e[9];
                col3 = e[10];
                col4 = e[11];

                e[8]  = (int)(((col1 * m11) + (col2 * m21) + (col3 * m31)) >> 16);
                e[9]  = (int)(((col1 * m12) + (col2 * m22) + (col3 * m32)) >> 16);
                e[10] = (int)(((col1 * m13) + (col2 * m23) + (col3 * m33)) >> 16);
                e[11] = (int)((((col1 * m14) + (col2 * m24) + (col3 * m34)) + (col4 << 16)) >> 16);
            }
        }
    }

    /**
     * Multiplies the vector in place, choosing a path by its w. A w of 0 is a direction and skips
     * the translation; 1.0 (0x10000) is a point and adds the translation column directly; any
     * other w runs the full product. Terms are computed in long so each 16.16 by 16.16 product
     * keeps its 32 fractional bits before the >> 16.
     */
    public final void transform(int[] vector)
    {
        int[] e = elements;

        int w;
        if ((w = vector[3]) == 0)
        {
            {
                long vx = vector[0];
                long vy = vector[1];
                long vz = vector[2];
                long vw = 0;

                vector[0] = (int)(((e[0] * vx) + (e[1] * vy) + (e[2]  * vz)) >> 16);
                vector[1] = (int)(((e[4] * vx) + (e[5] * vy) + (e[6]  * vz)) >> 16);
                vector[2] = (int)(((e[8] * vx) + (e[9] * vy) + (e[10] * vz)) >> 16);
                // With vw at 0, the e[15] term is zero, so the new w comes only from the bottom
                // row's first three entries.
                vector[3] = (int)(((e[12]* vx) + (e[13]* vy) + (e[14] * vz) + (e[15] * vw)) >> 16);
            }
        }
        else if (w == 0x00010000)
        {
            {
                long vx = vector[0];
                long vy = vector[1];
                long vz = vector[2];

                // e[3] << 16 stands for e[3] times w = 1.0, which saves a multiplication.
                vector[0] = (int)(((e[0] * vx) + (e[1] * vy) + (e[2]  * vz) + ((long)e[3]  << 16)) >> 16);
                vector[1] = (int)(((e[4] * vx) + (e[5] * vy) + (e[6]  * vz) + ((long)e[7]  << 16)) >> 16);
                vector[2] = (int)(((e[8] * vx) + (e[9] * vy) + (e[10] * vz) + ((long)e[11] << 16)) >> 16);
                vector[3] = (int)(((e[12] * vx) + (e[13] * vy) + (e[14] * vz) + ((long)e[15] << 16)) >> 16);
            }
        }
        else
        {
            {
                long vx = vector[0];
                long vy = vector[1];
                long vz = vector[2];
                long vw = vector[3];

                vector[0] = (int)(((e[0]  * vx) + (e[1]  * vy) + (e[2]  * vz) + (e[3]  * vw)) >> 16);
                vector[1] = (int)(((e[4]  * vx) + (e[5]  * vy) + (e[6]  * vz) + (e[7]  * vw)) >> 16);
                vector[2] = (int)(((e[8]  * vx) + (e[9]  * vy) + (e[10] * vz) + (e[11] * vw)) >> 16);
                vector[3] = (int)(((e[12] * vx) + (e[13] * vy) + (e[14] * vz) + (e[15] * vw)) >> 16);
            }
        }
    }
}
