import com.mascotcapsule.micro3d.v3.Texture;

/**
 * A sprite sheet: frames of frameWidth by frameHeight laid out in a grid of columns by rows on a
 * texture, of which frameCount frames from firstFrame make up the animation.
 */
public final class SpriteFrame {
    public Texture texture;
    public int firstFrame;
    public int columns;
    public int rows;
    public int frameWidth;
    public int frameHeight;
    public int frameCount;

    /**
     * The texture is texWidth by texHeight pixels, so each frame is texWidth / columns wide and
     * texHeight / rows tall.
     */
    public SpriteFrame(Texture texture, int columns, int rows, int firstFrame, int frameCount, int texWidth, int texHeight) {
        this.texture = texture;
        this.columns = columns;
        this.rows = rows;
        this.firstFrame = firstFrame;
        this.frameCount = frameCount;
        this.frameWidth = texWidth / columns;
        this.frameHeight = texHeight / rows;
    }
}
