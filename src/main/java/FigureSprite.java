/*
 * Wraps a micro3d Figure as a Model. loadFigure looks the figure up in the scene by name, and play
 * later fetches the action table for that same name on first use and registers the sprite with the
 * scene's renderer. render applies textures and draws the figure. releasePosture undoes that
 * registration and puts the figure back at action 0, frame 0. loadFigure must run before play or
 * render, since both use the figure it sets.
 */
import com.mascotcapsule.micro3d.v3.ActionTable;
import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.Graphics3D;

public final class FigureSprite extends Model {
    public String figureName;

    public Figure figure;

    public ActionTable actionTable;

    public int currentAction;

    public int frame;

    public int speed;

    public int frameCount;

    public boolean loop;

    public boolean paused;

    public boolean finished;

    public SceneRenderer manager;

    public final void detach() {
        super.detach();
        releasePosture();
    }

    public final void releasePosture() {
    	if (actionTable != null) {
            if (manager != null) {
            	manager.removeEffect(this);
                manager = null;
            }

            // A removed sprite keeps its figure's current posture.
            if (!removed) {
                figure.setPosture(actionTable, 0, 0);
            }

            actionTable = null;
        }
    }
    
    /**
     * The figure must already be cached in the Scene, or this throws. Any previous table is
     * released first.
     */
    public final void loadFigure(String name) {
        // Releasing first keeps a table for the old figure from staying bound or registered after
        // the switch.
        releasePosture();
        figureName = name;
        figure = scene.findFigure(name);
        if( figure == null ){
          throw new RuntimeException("Figure " + name + " not cached");
        }
    }

    public final void render(Graphics3D target, int x, int y) {
        if (textures != null) {
        	 // The texture array wins over the single texture. With neither set, the figure keeps
        	 // whatever texture it already had.
        	 figure.setTexture(textures);
        } else if (texture != null) {
            figure.setTexture(texture);
        }

        target.renderFigure(figure, x, y, layout, effect);
    }

    public final void play(int action, boolean loop) {
        startAction(action, loop, 65536, false);
    }


    private void startAction(int action, boolean loop, int speed, boolean paused) {
        if (actionTable == null) {
            // If no table is cached, the sprite is not registered. The play fields are still reset
            // below, but frameCount and posture stay unchanged.
            actionTable = scene.findActionTable(figureName);

            if (actionTable != null) {
                manager = scene.renderer;
                manager.addEffect(this);
            }
        }

        currentAction = action;
        frame = 0;
        this.speed = speed;
        this.loop = loop;
        this.paused = paused;
        finished = false;

        if (actionTable != null) {
            frameCount = actionTable.getNumFrames(action);
            figure.setPosture(actionTable, currentAction, 0);
        }
    }

    public FigureSprite(Scene scene) {
        super(scene);
        flags |= 4;
    }
}
