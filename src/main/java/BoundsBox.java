/**
 * Keeps a box as a min corner plus a size; setBounds sets size to max minus min, so x from 2 to 7
 * gives size 5.
 */
public final class BoundsBox {
    public Vec3 min = new Vec3();
    public Vec3 size = new Vec3();

    public final void setBounds(Vec3 minBounds, Vec3 maxBounds) {
        this.min.x = minBounds.x;
        this.min.y = minBounds.y;
        this.min.z = minBounds.z;
        
        this.size.x = maxBounds.x - minBounds.x;
        this.size.y = maxBounds.y - minBounds.y;
        this.size.z = maxBounds.z - minBounds.z;
    }

}
