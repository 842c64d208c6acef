import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * The MIDlet entry point. `startApp` sets `instance`, and every static helper below reads it, so
 * none of them may be called before `startApp` has run.
 */
public final class LawnDarts extends MIDlet
{
    // Magic bytes of the connection handshake
    public static final byte[] LTLT_MAGIC = new byte[]{'L','T','L','T'};
    public static final byte[] LAWN_MAGIC = new byte[]{'L','A','W','N'};
    public static final byte[] ACK_BYTES = {1, 0, 0, 0};

    // This is the global main instance
    public static LawnDarts instance;

    public boolean hardDifficulty = false, motionOn = true, debugMode = false;

    private static String RECORD_NAME = "Config";
    /**
     * A saved record starts with this number, and settings are read back only when it matches.
     * Change it whenever the `saveState` layout changes, so older records are skipped rather than
     * misread.
     */
    private static int RECORD_VERSION = 3;

    // The display instance
    public Display display;

    // Main screen
	public GameCanvas mainCanvas;

    // The 3d object
    public Scene renderer;

    // Audio object
    public SoundManager settings;
    public AudioPlayer audio = null;

    // Screens
    public DartGameScreen gameScreen;
    public MainMenuScreen menuScreen;

    // Fonts
    public Font fontBold = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
    public Font fontPlain = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public Font fontBoldSmall = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
    public Font fontBoldMedium = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
    public Font fontBoldLarge = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);

    // Settings
    public boolean hasSound = true, soundOn = true, canVibrate = true, vibrateOn = true, hintsOn = true, tutorialOn = true;

    // Random number generator
    public java.util.Random random = null;

    // Names loaded through the queued loaders, released by flushQueues
    public Vector pendingDialogs = new Vector(), pendingSounds = new Vector(), pendingSprites = new Vector(), pendingMessages = new Vector();

    /**
     * Volumes are set here once. They stay in place across later `startApp` calls, because the
     * constructor runs only once.
     */
    public LawnDarts()
	{
        display = Display.getDisplay(this);
        mainCanvas = new GameCanvas(this, display);
        settings = new SoundManager();
        settings.setSfxVolume(900);
        settings.setMidiVolume(1000);
	}

    /** The current init flag */
    private boolean started = false;

	/**
	 * The platform may call this again after `pauseApp`. The one-time setup is guarded by
	 * `started`, while the reseed, full-screen mode and `start` run on every call.
	 */
	public final void startApp() throws MIDletStateChangeException
	{
        random = new java.util.Random(System.currentTimeMillis());

        if (started == false)
        {
            // Initialize the engine (once!)
            Image img = null;
            InputStream in = null;

            // This is set before the screens are built, since the static helpers dereference
            // `instance`.
            LawnDarts.instance = this;
            mainCanvas.getWidth();
            mainCanvas.getHeight();

            try {
                // Any failure to build the `Scene` is reported as a missing 3D API. Returning here
                // leaves `started` false, so the next `startApp` tries the whole setup again.
                renderer = new Scene(240, 320, false);
            } catch (Exception e) {
                mainCanvas.showError("Mascot Capsule V3 3D API" + " is not found.  This device is not supported.");
                return;
            }

            try
            {
                // Load the menu sprites
                img = Image.createImage("/sprites/menu.png");
                BaseScreen.setStyle(Font.getFont(64, 1, 8), 4, 200, 12, 7, 8, img);

                canVibrate = mainCanvas.vibrate(1);
                // Vibration support and the Vibration option both take the result of `vibrate(1)`.
                vibrateOn = canVibrate;

                audio = new AudioPlayer();
                if (audio != null)
                {
                    // When `open` fails, `audio` stays null, and `destroyApp` checks for that
                    // before stopping it.
                    if (!audio.open())
                        audio = null;
                    else
                        audio.start();
                }
                
                // Initialize the main menu
                menuScreen = new MainMenuScreen(mainCanvas);

                gameScreen = new DartGameScreen(mainCanvas);

                // Try to load the settings
                DataInputStream din;
                int version2;
                
                // Read errors are swallowed, so a missing or unreadable record just keeps the
                // defaults. When the version does not match, the rest of the record is ignored and
                // the defaults are kept as well.
                try {
                    if ((in = mainCanvas.openRecordInput(RECORD_NAME)) != null)
                    {
                        din = new DataInputStream(in);

                        // Check the save version
                        if ((version2 = din.readInt()) == RECORD_VERSION)
                        {
                            if (menuScreen != null)
                                menuScreen.loadState(din);
                        }

                        mainCanvas.closeRecordInput(in);
                        in = null;
                    }
                } catch (Exception ee) {
                    try {
                        if (in != null)
                            mainCanvas.closeRecordInput(in);
                    } catch (Exception e) {
                    }
                }

                // Display the game screen
                mainCanvas.setScreen(menuScreen);
            } catch (Exception e) {
                // Gracefully die if any errors on startup
                e.printStackTrace();
                if (audio != null)
                {
                    audio.stop();
                    audio.close();
                    audio = null;
                }
                // `started` stays false, so a later `startApp` repeats the setup.
                mainCanvas.showError(e.toString());
                return;
            }

            // Update our state
            started = true;
        }

        mainCanvas.setFullScreenMode(true);

        // Play the game
        mainCanvas.start();
	}

	/**
	 * Only the canvas loop is stopped. Everything else is kept for the `start` call on resume.
	 */
	public final void pauseApp()
	{
        mainCanvas.stop();
	}

	/**
	 * The config is written before any teardown, because `saveState` needs `menuScreen` to still exist.
	 * The layout is the version int followed by the game state, matching what `startApp` reads.
	 * Write errors are ignored, so teardown always runs.
	 */
	public final void destroyApp(boolean b)
    {
        // Try to save the config
        try
        {
            OutputStream rz;
            
            if ((rz = mainCanvas.openRecordOutput(RECORD_NAME)) != null)
            {
                DataOutputStream dz = new DataOutputStream(rz);
                dz.writeInt(RECORD_VERSION);
                if (menuScreen != null)
                    menuScreen.saveState(dz);
                mainCanvas.closeRecordOutput(rz);
            }
        }
        catch (Exception e) {
        }

        if (mainCanvas != null)
        {
            mainCanvas.detachScreen();
        }

        // Release the resources
        if (menuScreen != null)
        {
            menuScreen.releaseResources();
            menuScreen = null;
        }
        // Dropped only now: releaseResources saves the high scores through the canvas.
        mainCanvas = null;

        if (gameScreen != null)
        {
            gameScreen.reset();
            gameScreen = null;
        }

        // Release the audio resources
        if (settings != null)
        {
            settings.releaseAll();
            settings = null;
        }
        
        // Release 3D subsystem
        if (renderer != null)
        {
            renderer.dispose();
            renderer = null;
        }

        if (audio != null)
        {
            audio.stop();
            audio.close();
            audio = null;
        }
        
        // Release the display
		display = null;
	}

    /** Quits the game */
    public final void quit()
    {
        // `destroyApp` is called first because, under MIDP, the platform does not call it after
        // `notifyDestroyed`. Without this call the settings would not be saved.
        destroyApp(false);
        notifyDestroyed();
    }
    
    public final void drawPleaseWait(Graphics g)
    {
        int x, y;
        // This is the centre of the clip, for example (120,160) on a 240x320 clip. The text's top
        // edge sits at that point.
        x = (g.getClipWidth() >> 1);
        y = (g.getClipHeight() >> 1);
        
        // Clear the screen to black
        fillScreen(g, 0x000000);

        // Show "please wait"
        g.setFont(fontBold);
        g.setColor(0xffffff);
        g.drawString("Please Wait", x, y, Graphics.TOP | Graphics.HCENTER);
    }

    public static void showDialog(String text, boolean enableClose) throws IOException
    {
        instance.renderer.loadFigure(text, enableClose);
    }

    /**
     * The queued variants also record the name, so that `flushQueues` can release everything
     * loaded this way in one call.
     */
    public static void showDialogQueued(String text, boolean enableClose) throws IOException
    {
        // Load and remember it for flushQueues
        instance.renderer.loadFigure(text, enableClose);
        instance.pendingDialogs.addElement(text);
    }

    public static void playSound(String name) throws IOException
    {
        instance.renderer.loadTexture(name);
    }

    public static void playSoundQueued(String name) throws IOException
    {
        // Load and remember it for flushQueues
        instance.renderer.loadTexture(name);
        instance.pendingSounds.addElement(name);
    }

    public static void drawSprite(String path, int mode, int frameWidth, int offX, int offY, String file, int width, int height) throws IOException
    {
        instance.renderer.loadSprite(path, mode, frameWidth, offX, offY, file, width, height);
    }

    public static void drawSpriteQueued(String path, int mode, int frameWidth, int offX, int offY, String file, int width, int height) throws IOException
    {
        // Load and remember it for flushQueues
        instance.renderer.loadSprite(path, mode, frameWidth, offX, offY, file, width, height);
        instance.pendingSprites.addElement(path);
    }

    public static void showText(String text, String textValue, String textLabel)
    {
        instance.settings.load(text, textValue, textLabel);
    }

    public static void showTextQueued(String text, String textValue, String textLabel)
    {
        // Load and remember it for flushQueues
        instance.settings.load(text, textValue, textLabel);
        instance.pendingMessages.addElement(text);
    }
    
    /**
     * Each list is released by its matching unload call and then emptied. A name queued twice is
     * unloaded twice.
     */
    public static void flushQueues()
    {
        // Release everything loaded through the queued loaders
        for (int i=0; i < instance.pendingDialogs.size(); i++)
            instance.renderer.unloadFigure((String)instance.pendingDialogs.elementAt(i));
        instance.pendingDialogs.removeAllElements();

        for (int i=0; i < instance.pendingSounds.size(); i++)
            instance.renderer.unloadTexture((String)instance.pendingSounds.elementAt(i));
        instance.pendingSounds.removeAllElements();

        for (int i=0; i < instance.pendingSprites.size(); i++)
            instance.renderer.unloadSprite((String)instance.pendingSprites.elementAt(i));
        instance.pendingSprites.removeAllElements();

        for (int i=0; i < instance.pendingMessages.size(); i++)
            instance.settings.unload((String)instance.pendingMessages.elementAt(i));
        instance.pendingMessages.removeAllElements();
    }

    public static void setFlag(String text, boolean returnCode)
    {
        instance.settings.play(text, returnCode);
    }

    public static void stopSound(String text)
    {
        instance.settings.stop(text);
    }

    public static void fillScreen(Graphics g, int bgColor)
    {
        g.setColor(bgColor);
        g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());
    }

    /**
     * Draws the `w` by `h` area at (`srcX`,`srcY`) of `img` at (`x`,`y`), then puts back the clip
     * that was set before.
     */
    public static void drawClippedImage(Graphics g, Image img, int x, int y, int srcX, int srcY, int w, int h)
    {
        int oldX, oldY, oldW, oldH;
        oldX = g.getClipX();
        oldY = g.getClipY();
        oldW = g.getClipWidth();
        oldH = g.getClipHeight();
        
        // Clip to image boundaries
        if (x < 0)
        {
            // The left edge is cut at 0 by shifting the source. For example, `x`=-5, `w`=20,
            // `srcX`=0 becomes `x`=0, `w`=15, `srcX`=5.
            w += x;
            srcX -= x;
            x = 0;
        }
        if (y < 0)
        {
            h += y;
            srcY -= y;
            y = 0;
        }
        // The right and bottom edges are trimmed to the current clip rectangle.
        if (x + w > oldX + oldW)
            w -= ((x + w) - oldW - oldX);
        if (y + h > oldY + oldH)
            h -= ((y + h) - oldH - oldY);
        
        // A region with nothing left returns before the clip is touched.
        if (w <= 0 || h <= 0)
            return;

        // Set the clip to the specified region
        g.clipRect(x, y, w, h);
        g.drawImage(img, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
        g.setClip(oldX, oldY, oldW, oldH);
    }

    public static void drawCenteredText(Graphics g, String text, int x, int y, int w, int h)
    {
        // Centres the text in the box. With `y`=10, `h`=20 and a font height of 12, the top lands
        // at 10+10-6=14.
        g.drawString(text, x + (w >> 1), y + (h >> 1) - (g.getFont().getHeight() >> 1), Graphics.TOP | Graphics.HCENTER);
    }
}
