/**
 * A vector of three 16.16 fixed-point components, where 65536 is 1.0.
 */
public final class Vec3 {
    public int x;
    public int y;
    public int z;

    public Vec3() {
    }

    public Vec3(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public final void set(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public final void copyFrom(Vec3 v) {
        this.x = v.x;
        this.y = v.y;
        this.z = v.z;
    }

    /**
     * True when all three components are equal.
     */
    public final boolean equals(Vec3 v) {
        return this.x == v.x && this.y == v.y && this.z == v.z;
    }
}
