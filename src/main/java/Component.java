import javax.microedition.lcdui.Graphics;

/**
 * Abstract screen bound to the GameCanvas passed at construction; subclasses supply enter and exit
 * hooks, key and x-only pointer handling, and drawing.
 */
public abstract class Component {
    public GameCanvas host;

    public int state;

    public abstract void onEnter();

    public abstract void onExit();

    public abstract void onKey(int keyCode);

    public abstract void draw(Graphics g);

    public abstract void onPointerPress(int x);
    public abstract void onPointerRelease(int x);

    public Component(GameCanvas game) {
        host = game;
    }
}
