import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * One plane node of a tree read from a TCLT stream. `origin` is the plane normal and `offset` the
 * plane distance, both 16.16. Negative child indices mean no child, and `polyIndex` other than -1
 * marks a leaf.
 */
public final class CollisionTree
{
    // TCLT
    public Vec3 origin = new Vec3();
    public int offset;
    public short frontPolyIndex, backPolyIndex;
    public short polyIndex;

    // Static vars for hit-testing
    public static CollisionTree[] nodes;
    public static Vec3 hitNormal;
    public static int tolerance;
    public static int hitDistance;
    public static int radius;

    public CollisionTree()
    {
    }

    public static CollisionTree[] load(InputStream i) throws IOException
    {
        DataInputStream in = new DataInputStream(i);
        CollisionTree[] list;
        byte[] mag = new byte[4];
        short length;
        CollisionTree n;
        int i2;

        // Check magic
        in.read(mag, 0, mag.length);
        if (mag[0] != 'T' || mag[1] != 'C' || mag[2] != 'L' || mag[3] != 'T')
            throw new IOException("Not of TCLT format");

        // Open output array
        length = in.readShort();
        // The count is a signed short, so there are at most 32767 nodes. A negative count throws
        // when the array is created.
        list = new CollisionTree[length];

        for (i2=0; i2 < length; i2++)
        {
            n = new CollisionTree();
            list[i2] = n;

            n.origin.x = in.readInt();
            n.origin.y = in.readInt();
            n.origin.z = in.readInt();
            n.offset = in.readInt();
            n.frontPolyIndex = in.readShort();
            n.backPolyIndex = in.readShort();
            // A short field of each 24-byte record that is read and discarded.
            in.readShort();
            n.polyIndex = in.readShort();
        }

        return list;
    }

    // Sets up for a TCLT operation
    public static void setNodes(CollisionTree[] list)
    {
        nodes = list;
    }

    // Sets the extra margin added around each plane when splitting the ray
    public static void setTolerance(int tolerance)
    {
        CollisionTree.tolerance = tolerance;
    }

    // Executes a raycast against the tree starting at node index 0.
    public static int raycast(Vec3 from, Vec3 to, int radius, Vec3 hitNormal)
    {
        // Results go through static fields, so only one raycast may run at a time, and `setNodes`
        // must have been called first. The return value is the fraction along the ray, 0..65536,
        // of the closest leaf reached, or -65536 when none is reached.
        CollisionTree.radius = radius;
        // -65536 marks that no hit has been found yet.
        CollisionTree.hitDistance = -65536;
        CollisionTree.hitNormal = hitNormal;
        castRecursive(0, 0, 65536, from.x, from.y, from.z, to.x, to.y, to.z, 0, 0, 0);
        CollisionTree.hitNormal = null;
        return hitDistance;
    }

    // Casts a ray against the current node
    private static void castRecursive(int nodeIndex, int s0, int s1, int x0, int y0, int z0, int x1, int y1, int z1, int nx, int ny, int nz)
    {
        short first, second;
        CollisionTree node;
        int d, inv, dist0, dist1, t0, t1, s;

        //  Get node to raycast against
        node = nodes[nodeIndex];
        // At a leaf, `s0` is where the current segment starts along the whole ray.
        if (node.polyIndex != -1)
        {
            // Leaf reached, keep the closest result
            if (hitDistance == -65536 || s0 < hitDistance)
            {
                hitDistance = s0;
                hitNormal.x = nx;
                hitNormal.y = ny;
                hitNormal.z = nz;
            }

            // End of branch
            return;
        }

        // Direction along the plane normal and distances of both ends to the plane
        d = (int)((long)node.origin.x * (x1 - x0) >> 16) + (int)((long)node.origin.y * (y1 - y0) >> 16) + (int)((long)node.origin.z * (z1 - z0) >> 16);
        // All products are 16.16, done in long and shifted down by 16. `d` is the ray direction
        // along the normal. When both ends are at least `radius` in front, or more than `radius`
        // behind, only one side is visited. Otherwise the segment is split.
        dist0 = (int)((long)x0 * node.origin.x >> 16) + (int)((long)y0 * node.origin.y >> 16) + (int)((long)z0 * node.origin.z >> 16) - node.offset;
        dist1 = (int)((long)x1 * node.origin.x >> 16) + (int)((long)y1 * node.origin.y >> 16) + (int)((long)z1 * node.origin.z >> 16) - node.offset;

        // Check front/back
        if (dist0 >= radius && dist1 >= radius)
        {
            // Fast route: Front
            if (node.frontPolyIndex < 0)
                return;
            nodeIndex = node.frontPolyIndex;
        }
        else if (dist0 < -radius && dist1 < -radius)
        {
            // Fast route: Back
            if (node.backPolyIndex < 0)
                return;
            nodeIndex = node.backPolyIndex;
        }
        else
        {
            // Find which side of the plane is a closer subtree
            if (dist0 < dist1)
            {
                // `inv` is 1/(`dist0`-`dist1`) in 16.16, and `t0`/`t1` are the fractions where the
                // swept sphere enters and leaves the plane band. With `dist0`=-2.0, `dist1`=2.0
                // and no radius or tolerance, `inv`=-0.25 and `t0`=0.5.
                first = node.backPolyIndex;
                second = node.frontPolyIndex;

                // Cast to plane against back side
                inv = (int)((65536L << 32) / (long)(dist0 - dist1) >> 16);
                t0 = (int)((long)(dist0 - radius - tolerance) * inv >> 16);
                t1 = (int)((long)(dist0 + radius + tolerance) * inv >> 16);
            }
            else if (dist1 < dist0)
            {
                first = node.frontPolyIndex;
                second = node.backPolyIndex;

                // Cast to plane against front side
                inv = (int)((65536L << 32) / (long)(dist0 - dist1) >> 16);
                t0 = (int)((long)(dist0 + radius + tolerance) * inv >> 16);
                t1 = (int)((long)(dist0 - radius - tolerance) * inv >> 16);
            }
            else
            {
                // When both ends are equally far from the plane, the first side takes the whole
                // segment, and `t1`=0 gives the second side the whole segment too.
                first = node.frontPolyIndex;
                second = node.backPolyIndex;
                t0 = 65536;
                t1 = 0;
            }

            // Traverse first intersection.
            if (first >= 0)
            {
                // Clamped to 0..65536, so each child segment stays inside this one.
                if (t0 < 0)
                    t0 = 0;
                else if (t0 > 65536)
                    t0 = 65536;
                s = (int)((long)(s1 - s0) * t0 >> 16);
                castRecursive(first, s0, s0 + s, x0, y0, z0, x0 + (int)((long)t0 * (x1 - x0) >> 16), y0 + (int)((long)t0 * (y1 - y0) >> 16), z0 + (int)((long)t0 * (z1 - z0) >> 16), nx, ny, nz);
            }

            // Stop early?
            if (second < 0)
                return;

            // Determine far side
            if (t1 < 0)
                t1 = 0;
            else if (t1 > 65536)
                t1 = 65536;
            // When `t1` is 0 the far side starts at the segment start and keeps the incoming
            // normal.
            if (t1 != 0)
            {
                // Compute next intersection
                s0 = s0 + (int)((long)(s1 - s0) * t1 >> 16);
                x0 = x0 + (int)((long)t1 * (x1 - x0) >> 16);
                y0 = y0 + (int)((long)t1 * (y1 - y0) >> 16);
                z0 = z0 + (int)((long)t1 * (z1 - z0) >> 16);

                // Normal faces against the ray direction
                if (d > 0)
                {
                    nx = -node.origin.x;
                    ny = -node.origin.y;
                    nz = -node.origin.z;
                }
                else
                {
                    nx = node.origin.x;
                    ny = node.origin.y;
                    nz = node.origin.z;
                }
            }

            // Set up next step to be the far side
            nodeIndex = second;
        }

        // Do our tail recursion here
        castRecursive(nodeIndex, s0, s1, x0, y0, z0, x1, y1, z1, nx, ny, nz);
    }
}
