import java.util.Hashtable;

import com.mascotcapsule.micro3d.v3.ActionTable;
import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Texture;

/**
 * The 3D context: screen size, the current SceneRenderer, the drawing target and the caches of
 * figures (with their action tables), textures and sprite sheets. Every load of a name counts
 * once, and the entry is released when as many unloads of that name have followed.
 */
public final class Scene {
    public int width;
    public int height;

    // The renderer that nodes register with; screens replace it with their own.
    public SceneRenderer renderer;

    public Graphics3D graphics3D;
    /**
     * When set, clip sizes are given as right and bottom edges.
     */
    public boolean absoluteClip;
    public int defaultOriginX;
    public int defaultOriginY;

    // Each entry is { object, count } keyed by name
    public Hashtable figures = new Hashtable();
    public Hashtable actionTables = new Hashtable();
    public Hashtable textures = new Hashtable();
    public Hashtable sprites = new Hashtable();

    public Scene(int width, int height, boolean absoluteClip) {
        this.width = width;
        this.height = height;
        this.absoluteClip = absoluteClip;
        // The projection takes the origin as the full screen size, so a full-screen clip gives a
        // ratio of 1.0.
        this.defaultOriginX = width;
        this.defaultOriginY = height;
        this.graphics3D = new Graphics3D();
        this.renderer = new SceneRenderer(this);
    }

    /**
     * Loads the figure (model) `name`, and its action table when withActions is set.
     */
    public final void loadFigure(String name, boolean withActions) {
        if (acquire(figures, name) == null)
            store(figures, name, new Figure(name + ".mbac"));
        if (withActions && acquire(actionTables, name) == null)
            store(actionTables, name, new ActionTable(name + ".mtra"));
    }

    /**
     * Loads the texture `name` for models.
     */
    public final void loadTexture(String name) {
        if (acquire(textures, name) == null)
            store(textures, name, new Texture(name + ".bmp", true));
    }

    /**
     * Loads a sprite sheet under `key`: columns by rows frames on the texture image of texWidth
     * by texHeight, of which frameCount frames from firstFrame are used.
     */
    public final void loadSprite(String key, int columns, int rows, int firstFrame, int frameCount, String texture, int texWidth, int texHeight) {
        if (acquire(sprites, key) == null)
            store(sprites, key, new SpriteFrame(new Texture(texture + ".bmp", false), columns, rows, firstFrame, frameCount, texWidth, texHeight));
    }

    public final void unloadFigure(String name) {
        Figure figure = (Figure) release(figures, name);
        if (figure != null)
            figure.dispose();
        ActionTable table = (ActionTable) release(actionTables, name);
        if (table != null)
            table.dispose();
    }

    public final void unloadTexture(String name) {
        Texture texture = (Texture) release(textures, name);
        if (texture != null)
            texture.dispose();
    }

    public final void unloadSprite(String key) {
        SpriteFrame sprite = (SpriteFrame) release(sprites, key);
        if (sprite != null)
            sprite.texture.dispose();
    }

    public final Texture findTexture(String name) {
        return (Texture) find(textures, name);
    }

    public final SpriteFrame getSprite(String key) {
        return (SpriteFrame) find(sprites, key);
    }

    public final Figure findFigure(String name) {
        return (Figure) find(figures, name);
    }

    public final ActionTable findActionTable(String name) {
        return (ActionTable) find(actionTables, name);
    }

    /**
     * Releases every cached object and the drawing target.
     */
    public final void dispose() {
        while (!figures.isEmpty())
            unloadFigure((String) figures.keys().nextElement());
        while (!actionTables.isEmpty())
            unloadFigure((String) actionTables.keys().nextElement());
        while (!textures.isEmpty())
            unloadTexture((String) textures.keys().nextElement());
        while (!sprites.isEmpty())
            unloadSprite((String) sprites.keys().nextElement());
        renderer = null;
        graphics3D = null;
    }

    private static Object find(Hashtable cache, String name) {
        Object[] entry = name != null ? (Object[]) cache.get(name) : null;
        return entry != null ? entry[0] : null;
    }

    // Counts one more use of a cached entry; returns null when there is none.
    private static Object acquire(Hashtable cache, String name) {
        Object[] entry = (Object[]) cache.get(name);
        if (entry == null)
            return null;
        entry[1] = new Integer(((Integer) entry[1]).intValue() + 1);
        return entry[0];
    }

    private static void store(Hashtable cache, String name, Object value) {
        cache.put(name, new Object[] { value, new Integer(1) });
    }

    // Counts one use less; returns the object once its last use is gone, otherwise null.
    private static Object release(Hashtable cache, String name) {
        Object[] entry = (Object[]) cache.get(name);
        if (entry == null)
            return null;
        int count = ((Integer) entry[1]).intValue() - 1;
        if (count > 0) {
            entry[1] = new Integer(count);
            return null;
        }
        cache.remove(name);
        return entry[0];
    }
}
