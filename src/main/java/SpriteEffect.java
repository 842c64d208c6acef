import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Texture;

/**
 * A Model drawn as one world-space quad stretched between startPoint and endPoint. Each change to
 * the points rebuilds quadCoords in renderer units; init also sets the alpha, turns on
 * transparency and, when a sprite is found, takes the texture and corner UVs from its first frame.
 * render draws the quad textured when a texture is present and untextured otherwise, adding
 * different flag bits to renderFlags.
 */
public final class SpriteEffect extends Model {
    public SpriteFrame  sprite;
    public int          scale3;
    public Vec3         startPoint;
    public Vec3         endPoint;
    public Vec3         offset;
    public int          renderFlags;
    public int[]        quadCoords;
    public int[]        emptyUV;
    public int[]        vertsUV;
    public int[]        alphaArr;

    public SpriteEffect(Scene scene) {
        super(scene);
        renderFlags = 67108864;
        scale3 = 65536;
        startPoint = new Vec3();
        endPoint = new Vec3();
        offset = new Vec3();
        quadCoords = new int[12];
        emptyUV = new int[] {};
        vertsUV = new int[8];
        alphaArr = new int[1];
        flags |= 0x80;
        worldSpace = true;
    }

    public final void setPoints(final int alpha, final int scale, final Vec3 startPoint,
            final Vec3 endPoint) {
        // Passes no sprite key and no mirroring, with scale setting the quad width.
        init(alpha, false, null, scale, startPoint, endPoint);
    }

    private void init(final int alpha, boolean mirrored, final String spriteKey, final int scale,
            final Vec3 startPoint, final Vec3 endPoint) {
        // Points are copied before updateBounds, which reads them and scale3.
        scale3 = scale;
        this.startPoint.copyFrom(startPoint);
        this.endPoint.copyFrom(endPoint);
        alphaArr[0] = alpha;
        updateBounds();
        effect.setTransparency(true);
        sprite = scene.getSprite(spriteKey);
        if (sprite != null) {
            texture = sprite.texture;
            // Pixel origin of the first frame: column from firstFrame modulo columns, row from
            // firstFrame divided by rows; e.g. firstFrame 5 with 4 columns, 4 rows and 16-pixel
            // frames gives 16, 16.
            int n = sprite.firstFrame % sprite.columns * sprite.frameWidth;
            int n2 = sprite.firstFrame / sprite.rows * sprite.frameHeight;
            // Corners end one pixel short of the next frame; mirrored order runs left-top,
            // left-bottom, right-bottom, right-top, the other runs right-top, left-top,
            // left-bottom, right-bottom.
            if (mirrored) {
                vertsUV[0] = n;
                vertsUV[1] = n2;
                vertsUV[2] = n;
                vertsUV[3] = n2 + sprite.frameHeight - 1;
                vertsUV[4] = n + sprite.frameWidth - 1;
                vertsUV[5] = n2 + sprite.frameHeight - 1;
                vertsUV[6] = n + sprite.frameWidth - 1;
                vertsUV[7] = n2;
            } else {
                vertsUV[0] = n + sprite.frameWidth - 1;
                vertsUV[1] = n2;
                vertsUV[2] = n;
                vertsUV[3] = n2;
                vertsUV[4] = n;
                vertsUV[5] = n2 + sprite.frameHeight - 1;
                vertsUV[6] = n + sprite.frameWidth - 1;
                vertsUV[7] = n2 + sprite.frameHeight - 1;
            }
        } else {
            texture = null;
        }
    }

    public final void setStart(final Vec3 startPoint) {
        this.startPoint.copyFrom(startPoint);
        updateBounds();
    }

    public final void setEnd(final Vec3 endPoint) {
        this.endPoint.copyFrom(endPoint);
        updateBounds();
    }

    public final void render(final Graphics3D graphics3D, final int width, final int height) {
        // Both calls draw a single primitive from quadCoords and the same UV and alpha arrays;
        // only the texture and the added flag bits differ.
        if (texture != null) {
            graphics3D.renderPrimitives(texture, width, height, layout, effect, renderFlags
                    | 0x3000 | 16, 1, quadCoords, emptyUV, vertsUV,
                    alphaArr);
        } else {
            graphics3D.renderPrimitives((Texture) null, width, height, layout, effect, renderFlags
                    | 2048, 1, quadCoords, emptyUV, vertsUV,
                    alphaArr);
        }
    }

    // Builds a quad of width scale3 around the segment from startPoint to endPoint
    private void updateBounds() {
        final int shift = scene.renderer.shift;
        // When the points coincide the quad is left as it was last built, since there is no
        // direction to widen.
        if (FixedMath.distanceSquared(startPoint, endPoint) > 0) {
            FixedMath.subtract(offset, endPoint, startPoint);
            // The direction crossed with the Z axis gives a side vector perpendicular to the
            // segment, which is then normalized and scaled by scale3.
            FixedMath.cross(offset, FixedMath.UNIT_Z);
            FixedMath.normalizeIfLongerInPlace(offset, 0);
            FixedMath.scaleBy(offset, scale3);
            // Corners go start minus side, start plus side, end plus side, end minus side, each
            // shifted by renderer.shift into renderer units.
            quadCoords[0] = startPoint.x - offset.x >> shift;
            quadCoords[1] = startPoint.y - offset.y >> shift;
            quadCoords[2] = startPoint.z - offset.z >> shift;
            quadCoords[3] = startPoint.x + offset.x >> shift;
            quadCoords[4] = startPoint.y + offset.y >> shift;
            quadCoords[5] = startPoint.z + offset.z >> shift;
            quadCoords[6] = endPoint.x + offset.x >> shift;
            quadCoords[7] = endPoint.y + offset.y >> shift;
            quadCoords[8] = endPoint.z + offset.z >> shift;
            quadCoords[9] = endPoint.x - offset.x >> shift;
            quadCoords[10] = endPoint.y - offset.y >> shift;
            quadCoords[11] = endPoint.z - offset.z >> shift;
        }
    }
}
