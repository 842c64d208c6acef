/**
 * Holds an axis-aligned box as two corner vectors, min and max. copyFrom and set write component
 * by component into the vectors the box already owns, so the box never shares a Vec3 with its
 * source and later edits to the source leave it unchanged.
 */
public final class Bounds {
    public Vec3 min;
    public Vec3 max;

    public Bounds() {
        this.min = new Vec3();
        this.max = new Vec3();
    }

    public Bounds(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        this.min = new Vec3(minX, minY, minZ);
        this.max = new Vec3(maxX, maxY, maxZ);
    }

    public final void copyFrom(final Bounds aabb) {
        this.min.x = aabb.min.x;
        this.min.y = aabb.min.y;
        this.min.z = aabb.min.z;
        this.max.x = aabb.max.x;
        this.max.y = aabb.max.y;
        this.max.z = aabb.max.z;
    }

    public final void set(final Vec3 min, final Vec3 max) {
        this.min.x = min.x;
        this.min.y = min.y;
        this.min.z = min.z;
        this.max.x = max.x;
        this.max.y = max.y;
        this.max.z = max.z;
    }

    /**
     * Each axis is checked on its own, so with min (0,0,0), max (2,2,2) and point (5,-1,1) only
     * max.x becomes 5 and min.y becomes -1.
     */
    public final void expandToInclude(final Vec3 point) {
        if (point.x < this.min.x) {
            this.min.x = point.x;
        }
        if (point.y < this.min.y) {
            this.min.y = point.y;
        }
        if (point.z < this.min.z) {
            this.min.z = point.z;
        }
        if (point.x > this.max.x) {
            this.max.x = point.x;
        }
        if (point.y > this.max.y) {
            this.max.y = point.y;
        }
        if (point.z > this.max.z) {
            this.max.z = point.z;
        }
    }
}
