/*
 * Represents a 4x4 matrix.
 */
public final class Matrix4 {
    /**
     * Entries are in 16.16 fixed point, where 65536 is 1.0. Indices 0, 5, 10 and 15 form the
     * diagonal.
     */
    public int[] matrix = new int[16];
    public Matrix4() {
        // Resets to identity.
        matrix[0] = 65536; /* 0,0 */
        matrix[5] = 65536; /* 1,1 */
        matrix[10] = 65536; /* 2,2 */
        matrix[15] = 65536; /* 3,3 */
    }
}
