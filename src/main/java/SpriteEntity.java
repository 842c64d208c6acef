import com.mascotcapsule.micro3d.v3.Graphics3D;

/**
 * A Model drawn as a single sprite primitive showing one frame of a cached sprite sheet,
 * registered as a track with the scene renderer from construction until detach. placeSprite must
 * run before rendering: it fetches the sprite, sets size and depth and selects frame 0, and
 * updateUV turns the frame index into texture coordinates.
 */
public final class SpriteEntity extends Model {
    public static final int[] ZERO_COLORS    = new int[] { 0, 0, 0 };
    public static final int[] ONE_SCALE      = new int[] { 4096 };
    public static final int[] ZERO_INDEX     = new int[] { 0 };

    public SceneRenderer manager;
    public SpriteFrame   sprite;

    public int           renderMode = 83890176;

    public int[]         texCoords   = new int[] { 128, 128, 0, 0, 0, 128, 128, 0 };

    public int            frameOffset;
    public int            frameIndex;
    public int            elapsed;
    public int            frame;
    public boolean        finished;

    public SpriteEntity(Scene scene) {
        super(scene);
        flags |= 8;
        frameOffset = -1;
        manager = this.scene.renderer;
        manager.addTrack(this);
    }

    public final void detach() {
        if (manager != null) {
            manager.removeTrack(this);
        }
        super.detach();
    }

    public final void placeSprite(int width, int height, boolean hasAlpha, String spriteKey) {
        sprite = scene.getSprite(spriteKey);
        if (sprite == null) {
            // A missing sprite fails at once rather than at render time.
            throw new RuntimeException(new StringBuffer().append("Sprite ").append(spriteKey).append(" not cached")
                    .toString());
        }
        final int shift = scene.renderer.shift;
        // With alpha, width and height are 16.16 world sizes: depth is the half-diagonal, e.g.
        // width 262144 and height 0 give distSq 262144 and depth FixedMath.sqrt of 4.0, and the
        // sizes are shifted into renderer units. Otherwise the sprite's pixel frame size is used
        // and depth goes back to -65536.
        if (hasAlpha) {
            int halfWidth = width >> 1;
            int halfHeight = height >> 1;
            int distSq = (int) ((long) halfWidth * (long) halfWidth >> 16);
            distSq += (int) ((long) halfHeight * (long) halfHeight >> 16);
            depth = FixedMath.sqrt(distSq);
            texCoords[7] = 0;
            width >>= shift;
            height >>= shift;
        } else {
            depth = -65536;
            texCoords[7] = 3;
            width = sprite.frameWidth;
            height = sprite.frameHeight;
        }
        texCoords[0] = width;
        texCoords[1] = height;
        texture = sprite.texture;
        frame = frameIndex = 0;
        elapsed = 0;
        finished = false;
        setFrame(0);
    }

    public final void setMirrored(boolean mirrored) {
        if (mirrored) {
            // Only bit 0x10 of renderMode changes.
            renderMode |= 0x10;
        } else {
            renderMode &= ~0x10;
        }
    }

    private void setFrame(final int newFrame) {
        frameIndex = newFrame;
        updateUV();
    }

    public final void updateUV() {
        // Frame number is frameIndex plus firstFrame, laid out row by row; with firstFrame 2,
        // frameIndex 3, 4 columns and 32-pixel frames, frame 5 gives u 32 to 63 and v 32 to 63.
        int u0 = (frameIndex + sprite.firstFrame) % sprite.columns * sprite.frameWidth;
        int v0 = (frameIndex + sprite.firstFrame) / sprite.columns * sprite.frameHeight;
        texCoords[3] = u0;
        texCoords[4] = v0;
        texCoords[5] = u0 + sprite.frameWidth - 1;
        texCoords[6] = v0 + sprite.frameHeight - 1;
    }

    public final void render(Graphics3D buffer, int x, int y) {
        buffer.renderPrimitives(texture, x, y, layout, effect, renderMode, 1, ZERO_COLORS, ONE_SCALE,
                texCoords, ZERO_INDEX);
    }
}
