/**
 * Holds an int, three Vec3 points and two HopEntity references. copyFrom writes the other state's
 * vector components into this object's own Vec3 instances, so the points stay unshared, but the
 * entity references are shared. reset and the constructor set the same starting values.
 */
public final class ColorState
{
    public int fraction;

    public Vec3 first;

    public Vec3 second;

    public Vec3 third;

    public HopEntity primary;

    public HopEntity secondary;

    public final void copyFrom(ColorState other) {
        fraction = other.fraction;
        first.x = other.first.x;
        first.y = other.first.y;
        first.z = other.first.z;
        second.x = other.second.x;
        second.y = other.second.y;
        second.z = other.second.z;
        third.x = other.third.x;
        third.y = other.third.y;
        third.z = other.third.z;
        primary = other.primary;
        secondary = other.secondary;
    }

    public final void reset() {
        // Matches the value the constructor assigns, so a reset state equals a new one.
        fraction = 0xffff0000;
        first.x = 0;
        first.y = 0;
        first.z = 0;
        second.x = 0;
        second.y = 0;
        second.z = 0;
        third.x = 0;
        third.y = 0;
        third.z = 0;
        primary = null;
        secondary = null;
    }

    public ColorState() {
        fraction = 0xffff0000;
        first = new Vec3();
        second = new Vec3();
        third = new Vec3();
        primary = null;
        secondary = null;
    }
}
