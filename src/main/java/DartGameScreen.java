import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class DartGameScreen extends Component implements Listener {

	public boolean active = false;

	public int idleTimer = 0;
	public int phase = 2;
	public int state2 = 0;
	public int nextState = 0;
	public int stateTimer = 0;
    
    public boolean needsRedraw = true;
    public int scoringSide = 0; // 1 = left, 2 = right

	public Scene engine = null;
	public SceneGraph world = null;
    public Camera camera = null;
	public LightNode sky = null;
	public int powerTimer = 0;
	public Random aimRandom = new Random();
	public Random scatterRandom = new Random();
	public int gameMode = 0;
    public Vec3 cameraOffset = new Vec3();
    public int groundColor = 0;
    public int skyColor = 0;
    public int scrollX = 0;
    public int scrollY = 0;
    
    public Image backdrop = null;
	public HopEntity terrain = null;
	public Vec3 targetPoint = new Vec3();
	
	public int scoreResult = 0;
	
	public TurnController players[] = new TurnController[2];
	public int currentPlayer = 0;
	public int otherPlayer = 0;
	public int humanPlayer = 0;
	public int opponentIndex = 0;
	public boolean roundOver = false;
	public int roundCount = 0;
	public int delayTimer = 0; 
	public int bonusRounds = 0;
	
	public Vec3 scratchA = new Vec3();
	public Vec3 scratchB = new Vec3();
	public Vec3 scratchC = new Vec3();
	public Matrix3 scratchQuat = new Matrix3();
	public Vec3 scratchVec = new Vec3();
	public Vec3 aimDir = new Vec3();
	
	public static final int AIM_OFFSET = FixedMath.a(10);
	public static final int GAME_SCORE_FAR = FixedMath.a(300);
	public static final int GAME_SCORE_CLOSE = FixedMath.a(150);
	/**
	 * Used as the light direction for the inset views and the closing scene.
	 */
	public static final Vec3 GRAVITY_VEC = new Vec3(-65536, -65536, 65536);
	
	public int heading = 0;
	public int windSpeed = 0;
	public int windDriftX = 0;
	public int windDriftY = 0;
	public int windStep = 0;
	public int windBaseX = 0;
	public int windBaseY = 0;
	public int windRangeX = 0;
	public int windRangeY = 0;
	public int gustBaseX = 0;
	public int gustBaseY = 0;
	public int gustRangeX = 0;
	public int gustRangeY = 0;
	public boolean lightWind = false;
	
	public boolean hudDirty = true;
	public Image hudImage = null;
	public Sprite windArrow = null;
	public int arrowSize = 0;
	public int arrowTransform = 0;
	public int arrowFrame = 0;
	public int lastWind = 0;
	
    public BaseScreen activeDialog = null;
	public BaseScreen tutorialDialog = null;
	public BaseScreen tutorialDialogTwo = null;
	public BaseScreen tutorialDialogThree = null;
    public BaseScreen turnDialog = null;
	public BaseScreen tossDialog = null;
    public BaseScreen yourThrowDialog = null;
    public BaseScreen opponentThrowDialog = null;
    public BaseScreen scoreDialogOne = null;
	public BaseScreen scoreDialogTwo = null;
    public BaseScreen roundOverDialog = null;
    public BaseScreen pauseDialog = null;
    public boolean paused = false;
    public String currentMusic;

    public String spriteOne, spriteTwo, themeName;
	public int gameType = 0;
    public SocketThread netSession = null;
	public DiskScene bonusView;

    public DartGameScreen(GameCanvas canvas) {
        super(canvas);
        engine = LawnDarts.instance.renderer;
        loadAssets();
        FixedMath.b(Dart.v, FixedMath.f(FixedMath.c(180)));
        resetState();
        tutorialDialog = new BaseScreen(this);
        tutorialDialog.d(5);
        tutorialDialog.a("How to play:", false);
        tutorialDialog.a("Select your dart", false);
        tutorialDialog.a("", false);
        tutorialDialog.a("", false);
        tutorialDialog.a("", false);
        tutorialDialog.a(true);
		tutorialDialogTwo = new BaseScreen(this);
		tutorialDialogTwo.d(5);
		tutorialDialogTwo.a("Aim for the", false);
		tutorialDialogTwo.a("ringed targets", false);
		tutorialDialogTwo.a("outer ring = +1", false);
		tutorialDialogTwo.a("inner ring = +2", false);
        tutorialDialogTwo.a("First to 21 wins!", false);
		tutorialDialogTwo.a(false);
		tutorialDialogThree = new BaseScreen(this);
		tutorialDialogThree.d(5);
		tutorialDialogThree.a("Aim for the", false);
		tutorialDialogThree.a("crown dart", false);
		tutorialDialogThree.a("Only the closest", false);
		tutorialDialogThree.a("darts score", false);
		tutorialDialogThree.a("First to 21 wins!", false);
		tutorialDialogThree.a(false);
        yourThrowDialog = new BaseScreen(this);
        yourThrowDialog.d(2);
        yourThrowDialog.a("Your throw", false);
        yourThrowDialog.a("Throw dart", true);
        yourThrowDialog.a(true);
        opponentThrowDialog = new BaseScreen(this);
        opponentThrowDialog.d(2);
        opponentThrowDialog.a("Opponents throw", false);
        opponentThrowDialog.a("Please wait", false);
        opponentThrowDialog.a(true);
        scoreDialogOne = new BaseScreen(this);
        scoreDialogTwo = new BaseScreen(this);
        roundOverDialog = new BaseScreen(this);
        roundOverDialog.d(2);
        roundOverDialog.a("Round over", false);
        roundOverDialog.a("Collect your darts", false);
        roundOverDialog.a(true);
        pauseDialog = new BaseScreen(this);
        pauseDialog.d(4);
        pauseDialog.a("Game Paused", false);
        pauseDialog.a("Exit to Menu?", false);
        pauseDialog.a("Yes", true);
        pauseDialog.a("No", true);
        pauseDialog.a(true);
        pauseDialog.h();
    }

    public final void reset() {
        resetState();
    }
	
    private static void loadAssets() {
		try {
			Dart.b();
			DiskScene.c();
			LawnDarts.showDialog("/models/twoRings", false);
			LawnDarts.showText("/sounds/applause", "/sounds/applause.wav", "audio/x-wav");
			LawnDarts.showText("/sounds/boo", "/sounds/boo.wav", "audio/x-wav");
		} catch (Throwable e) {}
    }

    /**
     * Music is passed to setLabel before currentMusic is cleared. Scene objects are released
     * before the queues are flushed.
     */
    public final void resetState() {
        phase = 1;
        state2 = 0;
        nextState = 0;
        idleTimer = 0;
        roundOver = false;
        bonusRounds = 0;
        needsRedraw = true;
        scoringSide = 0;
        powerTimer = 0;
        terrain = null;

        if (players[0] != null) {
            players[0].detach();
            players[0] = null;
        }
        if (players[1] != null) {
            players[1].detach();
            players[1] = null;
        }
        if (sky != null) {
            sky.a();
            sky = null;
        }
        roundCount = 0;
        delayTimer = 0;
        activeDialog = null;
		if (bonusView != null) {
			bonusView.a();
			bonusView = null;
		}
        if (world != null) {
            world.a();
            world = null;
        }
        LawnDarts.flushQueues();
        LawnDarts.setLabel(currentMusic);
        currentMusic = null;
    }

    public final void prepareMatch(int gameType, int gameMode, String spriteOne, String spriteTwo, String themeName) {
		// Any socket from an earlier match is closed before the new settings are stored.
		closeSession();
        this.gameType = gameType;
        this.gameMode = gameMode;
        this.humanPlayer = 0;
        this.opponentIndex = 1;
        this.spriteOne = spriteOne;
        this.spriteTwo = spriteTwo;
        this.themeName = themeName;
    }

    public final void prepareOnlineMatch(int gameType, int gameMode, String spriteOne, String spriteTwo, String themeName, SocketThread socket) {
		closeSession();
        this.gameType = gameType;
        this.gameMode = gameMode;
        // The guest (gameType 5) plays as player 1. Every other mode puts the local player at
        // index 0.
        if (this.gameType == 5) {
            this.humanPlayer = 1;
            this.opponentIndex = 0;
        } else {
            this.humanPlayer = 0;
            this.opponentIndex = 1;
        }
        this.netSession = socket;
        this.spriteOne = spriteOne;
        this.spriteTwo = spriteTwo;
        this.themeName = themeName;
    }

    private void buildLevel(String model1, String model2, String level) {
        resetState();
        world = new SceneGraph(engine);
        world.b(new Vec3(0, 0, FixedMath.a(-2500)));
        world.g = 0;
        world.b(7);
        world.s = 256;
        world.t = 4;
        world.c = 50;
        world.u = this;
        engine.a = world;

        // The tolerance is set before the level's collision tree is loaded and used by placeDart.
        CollisionTree.setTolerance(128);

        world.ao = 5;
        camera = new Camera(engine);
        focusCamera();
        world.a(camera);

        try {
            TurnController.loadAvatarModels(model1, true);
            TurnController.loadAvatarModels(model2, true);
        } catch (IOException ignored) {}

        players[0] = new TurnController(engine);
        players[0].setAvatar(model1);
        players[0].playerIndex = 0;
        engine.a.a(players[0]);
        players[1] = new TurnController(engine);
        players[1].setAvatar(model2);
        players[1].playerIndex = 1;
        engine.a.a(players[1]);
        // index runs from V + 1, giving B = (23 - index)², for example 484 at index 1 and 144 at
        // index 11. loadLevel runs after this, and each level builder assigns players[1].B again.
        if (this.gameType == 0 && LawnDarts.instance.game.U) {
            int index = LawnDarts.instance.game.V + 1;
            players[1].B = FixedMath.a((23 - index) * (23 - index));
            if (index <= 10) {
                players[1].A = 0;
            } else {
                players[1].A = 1;
            }
        }
        // A failure inside a level builder is swallowed here, so the steps after it (wind ranges,
        // headings, music) are skipped for that level.
        try {
            loadLevel(level);
        } catch (Exception ignored) {}
        randomizeWind();
        System.gc();

        try {
            Thread.sleep(100);
        } catch (Exception ignored) {}
    }

    private void loadLevel(String level) throws Exception {
        if (level.equals("lawn")) {
            buildLawn();
        } else if (level.equals("forest")) {
            buildForest();
        } else if (level.equals("ocean")) {
            buildOcean();
        } else if (level.equals("moon")) {
            buildMoon();
        }
    }

    private void placeDart(int x, int y, int zOffset, SceneNode dummy, boolean isTarget) {
        Vec3 origin = scratchA;
        Vec3 destination = scratchB;
        Vec3 rayPoint = scratchC;
        origin.a = x;
        origin.b = y;
        // The ray runs straight down from z 4.0 to z -4.0 (262144 in 16.16). If raycast returns
        // -65536, the no-hit value also checked in raycast(), the node is left where it is.
        origin.c = 262144;
        destination.a = x;
        destination.b = y;
        destination.c = -262144;

        int h = CollisionTree.raycast(origin, destination, 0, rayPoint);
        if (h != -65536) {
            destination.c = origin.c - h * 8 + zOffset;
            dummy.a(destination);
            if (isTarget) {
                if (FixedMath.f(rayPoint, FixedMath.f) < FixedMath.a(10)) {
                    scratchA.a(0, 65536, 0);
                    scratchB.a(65536, 0, 0);
                } else {
                    FixedMath.c(scratchB, FixedMath.f, rayPoint);
                    FixedMath.c(scratchB, AIM_OFFSET);
                    FixedMath.c(scratchA, rayPoint, scratchB);
                }
                FixedMath.a(scratchQuat, scratchB, scratchA, rayPoint);
                dummy.a(scratchQuat);
            }
        }
    }

    private void buildLawn() throws Exception {
        FigureSprite model;
        FigureSprite target;
        SpriteEntity sprite;

        cameraOffset.a(0, FixedMath.a(800), FixedMath.a(300));
        skyColor = 7650104;
        backdrop = Image.createImage(ImagePaths.e);
        groundColor = 5275872;
        loadLevelAssets("lawn", false);
		LawnDarts.showDialogQueued("/models/deadTree", false);
		LawnDarts.playSoundQueued("/textures/level1");
        LawnDarts.drawSpriteQueued("/sprites/pansy1", 4, 4, 10, 1, "/textures/level1", 256, 256);
		LawnDarts.drawSpriteQueued("/sprites/pansy2", 4, 4, 11, 1, "/textures/level1", 256, 256);

        engine.a.c(0x7F7F7F);
        sky = new LightNode(engine);
        sky.b(new Vec3(65536, -65536, -65536));
        sky.a(0xFFFFFF);
        engine.a.a((SceneNode) sky);
        terrain = new HopEntity(engine);
        terrain.n();
        terrain.d(0);
        model = new FigureSprite(engine);
        applyLevelAssets("lawn", false, model);
        model.ah = 1;
        model.q = 0;
        terrain.a(model);
        InputStream stream = getClass().getResourceAsStream("/levels/lawn.clt");
        CollisionTree.setNodes(CollisionTree.load(stream));
        stream.close();
        engine.a.a(terrain);

        if (gameMode == 0 || gameMode == 1) {
            target = new FigureSprite(engine);
            target.b("/models/twoRings");
            target.b(true);
            placeDart(0, FixedMath.a(-1500), FixedMath.a(45), target, false);
            FixedMath.a(scratchQuat, FixedMath.f(FixedMath.c(-3)));
            target.a(scratchQuat);
            target.ah = 1;
            target.ai = FixedMath.a(200);
            targetPoint.a(target.ae);
            engine.a.a((SceneNode) target);
        } else {
            targetPoint.a(0, FixedMath.a(-1500), 0);
        }

        model = new FigureSprite(engine);
        model.b("/models/deadTree");
        model.a("/textures/level1");
        model.b(true);
        placeDart(FixedMath.a(1050), FixedMath.a(-2000), FixedMath.a(-20), model, false);
        model.ah = 1;
        model.ai = FixedMath.a(200);
        engine.a.a((SceneNode) model);

        sprite = new SpriteEntity(engine);
        sprite.a(FixedMath.a(200), FixedMath.a(200), true, "/sprites/pansy1");
        sprite.a(true);
        sprite.ah = 1;
        placeDart(FixedMath.a(-750), FixedMath.a(-1500), FixedMath.a(80), sprite, false);
        engine.a.a((SceneNode) sprite);

        sprite = new SpriteEntity(engine);
        sprite.a(FixedMath.a(200), FixedMath.a(200), true, "/sprites/pansy2");
        sprite.a(true);
        sprite.ah = 1;
        placeDart(FixedMath.a(500), FixedMath.a(-800), FixedMath.a(60), sprite, false);
        engine.a.a((SceneNode) sprite);

        setWindRange(FixedMath.c(3), FixedMath.c(3), FixedMath.c(2), FixedMath.c(20));
        setGustRange(FixedMath.c(120), FixedMath.c(140), FixedMath.c(10), FixedMath.c(30));
        int heading = FixedMath.c(180);
        players[0].setHeading(heading);
        players[1].setHeading(heading);
        players[1].B = FixedMath.a(500);
        // The dart id counter restarts with every level, from 2 on the moon and from 1 elsewhere.
        Dart.idCounter = 1;

        currentMusic = "/sounds/relaxed.mid";
        LawnDarts.showTextQueued(currentMusic, currentMusic, "audio/midi");
    }

    private void buildForest() throws Exception {
        FigureSprite model;
        FigureSprite target;
        SpriteEntity sprite;

        cameraOffset.a(0, FixedMath.a(800), FixedMath.a(300));
        skyColor = 11303961;
        backdrop = Image.createImage(ImagePaths.f);
        groundColor = 7776040;
        loadLevelAssets("forest", false);
        LawnDarts.drawSpriteQueued("/sprites/shroom1", 4, 4, 10, 1, "/textures/level2", 256, 256);
        LawnDarts.drawSpriteQueued("/sprites/shroom2", 4, 4, 11, 1, "/textures/level2", 256, 256);

        engine.a.c(0x7F7F7F);
        sky = new LightNode(engine);
        sky.b(new Vec3(65536, -65536, -65536));
        sky.a(0xFFFFFF);
        engine.a.a((SceneNode) sky);
        terrain = new HopEntity(engine);
        terrain.n();
        terrain.d(0);
        model = new FigureSprite(engine);
        applyLevelAssets("forest", false, model);
        model.ah = 1;
        model.q = 0;
        terrain.a(model);
        InputStream stream = getClass().getResourceAsStream("/levels/forest.clt");
        CollisionTree.setNodes(CollisionTree.load(stream));
        stream.close();
        engine.a.a(terrain);

        if (gameMode == 0 || gameMode == 1) {
            target = new FigureSprite(engine);
            target.b("/models/twoRings");
            target.b(true);
            placeDart(0, FixedMath.a(-1400), FixedMath.a(10), target, true);
            target.ah = 1;
            target.ai = FixedMath.a(200);
            targetPoint.a(target.ae);
            engine.a.a((SceneNode) target);
        } else {
            targetPoint.a(0, FixedMath.a(-1400), 0);
        }

        sprite = new SpriteEntity(engine);
        sprite.a(FixedMath.a(200), FixedMath.a(200), true, "/sprites/shroom1");
        sprite.a(true);
        sprite.ah = 1;
        placeDart(FixedMath.a(-500), FixedMath.a(-1600), FixedMath.a(50), sprite, true);
        engine.a.a((SceneNode) sprite);

        sprite = new SpriteEntity(engine);
        sprite.a(FixedMath.a(200), FixedMath.a(200), true, "/sprites/shroom2");
        sprite.a(true);
        sprite.ah = 1;
        placeDart(FixedMath.a(400), FixedMath.a(-700), FixedMath.a(60), sprite, true);
        engine.a.a((SceneNode) sprite);

        setWindRange(FixedMath.c(5), FixedMath.c(4), FixedMath.c(3), FixedMath.c(15));
        setGustRange(FixedMath.c(270), FixedMath.c(140), FixedMath.c(40), FixedMath.c(20));
        int heading = FixedMath.c(180);
        players[0].setHeading(heading);
        players[1].setHeading(heading);
        players[1].B = FixedMath.a(400);
        Dart.idCounter = 1;

        currentMusic = "/sounds/minor.mid";
        LawnDarts.showTextQueued(currentMusic, currentMusic, "audio/midi");
    }

    private void buildOcean() throws Exception {
        FigureSprite model;
        FigureSprite target;

        cameraOffset.a(0, FixedMath.a(900), FixedMath.a(300));
        skyColor = 3757720;
        backdrop = Image.createImage(ImagePaths.g);
        groundColor = 3959284;
        loadLevelAssets("ocean", false);
        engine.a.c(0x7F7F7F);
        sky = new LightNode(engine);
        sky.b(new Vec3(65536, -65536, -65536));
        sky.a(0xFFFFFF);
        engine.a.a((SceneNode) sky);

        terrain = new HopEntity(engine);
        terrain.n();
        terrain.d(0);
        model = new FigureSprite(engine);
        applyLevelAssets("ocean", false, model);
        model.ah = 1;
        model.q = 0;
        terrain.a(model);
        InputStream stream = getClass().getResourceAsStream("/levels/ocean.clt");
        CollisionTree.setNodes(CollisionTree.load(stream));
        stream.close();
        engine.a.a(terrain);

        if (gameMode == 0 || gameMode == 1) {
            target = new FigureSprite(engine);
            target.b("/models/twoRings");
            target.b(true);
            placeDart(0, FixedMath.a(-1400), FixedMath.a(30), target, true);
            target.ah = 1;
            target.ai = FixedMath.a(200);
            targetPoint.a(target.ae);
            engine.a.a((SceneNode) target);
        } else {
            targetPoint.a(0, FixedMath.a(-1400), 0);
        }

        setWindRange(FixedMath.c(6), FixedMath.c(6), FixedMath.c(1), FixedMath.c(30));
        setGustRange(FixedMath.c(0), FixedMath.c(180), FixedMath.c(60), FixedMath.c(15));
        int heading = FixedMath.c(180);
        players[0].setHeading(heading);
        players[1].setHeading(heading);
        players[1].B = FixedMath.a(300);
        Dart.idCounter = 1;

        currentMusic = "/sounds/relaxed.mid";
        LawnDarts.showTextQueued(currentMusic, currentMusic, "audio/midi");
    }

    private void buildMoon() throws Exception {
        FigureSprite model;
        FigureSprite target;
        SpriteEntity sprite;

        cameraOffset.a(0, FixedMath.a(1900), FixedMath.a(300));
        skyColor = 0x010101;
        backdrop = Image.createImage(ImagePaths.h);
        groundColor = 0x010101;
        loadLevelAssets("moon", false);
        LawnDarts.drawSpriteQueued("/sprites/earth", 2, 2, 1, 1, "/textures/level4", 256, 256);

        engine.a.c(0x7F7F7F);
        sky = new LightNode(engine);
        sky.b(new Vec3(65536, -65536, -65536));
        sky.a(0xFFFFFF);
        engine.a.a((SceneNode) sky);

        terrain = new HopEntity(engine);
        terrain.n();
        terrain.d(0);
        model = new FigureSprite(engine);
        applyLevelAssets("moon", false, model);
        model.ah = 1;
        model.q = 1;
        terrain.a(model);
        InputStream stream = getClass().getResourceAsStream("/levels/moon.clt");
        CollisionTree.setNodes(CollisionTree.load(stream));
        stream.close();
        engine.a.a(terrain);

        sprite = new SpriteEntity(engine);
        sprite.a(FixedMath.a(500), FixedMath.a(500), false, "/sprites/earth");
        sprite.ah = 1;
        sprite.q = 0;
        sprite.a(true);
        sprite.a(FixedMath.a(0), FixedMath.a(-2000), FixedMath.a(100));
        engine.a.root.a(sprite);

        if (gameMode == 0 || gameMode == 1) {
            target = new FigureSprite(engine);
            target.b("/models/twoRings");
            target.b(true);
            target.q = 2;
            placeDart(0, FixedMath.a(-2000), FixedMath.a(20), target, true);
            FixedMath.a(scratchQuat, FixedMath.f(FixedMath.c(-10)));
            target.a(scratchQuat);
            target.ah = 1;
            target.ai = FixedMath.a(200);
            targetPoint.a(target.ae);
            engine.a.a((SceneNode) target);
        } else {
            targetPoint.a(0, FixedMath.a(-2000), 0);
        }

        setWindRange(FixedMath.c(2), FixedMath.c(2), FixedMath.c(1), FixedMath.c(20));
        setGustRange(FixedMath.c(180), FixedMath.c(180), FixedMath.c(90), FixedMath.c(15));
        int heading = FixedMath.c(180);
        players[0].setHeading(heading);
        players[1].setHeading(heading);
        players[1].B = FixedMath.a(200);
        // The moon replaces the vector given in buildLevel, using a z component of -1000 instead
        // of -2500.
        world.b(new Vec3(0, 0, FixedMath.a(-1000)));
        Dart.idCounter = 2;

        currentMusic = "/sounds/minor.mid";
        LawnDarts.showTextQueued(currentMusic, currentMusic, "audio/midi");
    }

    public final void draw(Graphics g) {
        if (!active || world == null || engine.a.T == 0) {
            LawnDarts.instance.a(g);
            return;
        }

		// While the relevant player is in phase 3, bonusView draws the whole frame. The HUD is
		// marked dirty so it repaints once the 3D view returns.
		if ((gameType == 3 && players[currentPlayer].phase == 3) || players[humanPlayer].phase == 3) {
			bonusView.a(g);
			hudDirty = true;
			return;
		}

        // The 3D view is repainted only when something changed. The HUD and power bar below it
        // have their own dirty flags.
        if (needsRedraw) {
			if (roundOver) {
				g.setColor(0);
				// The 3D area is 240 by 227 pixels (320 - 93), matching the camera viewport in
				// focusCamera. The HUD is drawn into the bottom 93 rows with translate(0, 227).
				g.fillRect(0, 0, 240, 320 - 93);
			} else if (backdrop != null) {
				// draw backdrop
				int offsetX = 0;
				int offsetY = 0;
				int bw = backdrop.getWidth();
				int bh = backdrop.getHeight();
				int scrollX = this.scrollX;
				int scrollY = -this.scrollY;
				g.setClip(0, 0, 240, 320 - 93);
				// The backdrop is drawn at -scrollX and repeated one image width to the right, so
				// any scrollX from 0 to 255 leaves no gap while the image is at least 240 wide.
				int secondX = -scrollX + bw;
				if (-scrollX < 240 && secondX >= 0) {
					g.drawImage(backdrop, offsetX + -scrollX, offsetY + scrollY, 20);
				}
				if (secondX < 240 && secondX + bw >= 0) {
					g.drawImage(backdrop, offsetX + secondX, offsetY + scrollY, 20);
				}
				// fill the area below the backdrop
				g.setColor(this.skyColor);
				// Rows below the backdrop image are filled with skyColor down to the HUD edge.
				g.fillRect(0, offsetY + scrollY + bh, 240, 320 - 93 - (offsetY + scrollY + bh));
				g.setClip(0, 0, 240, 320);
			}
			camera.ah = 1;
			engine.a.a(g, camera);
			needsRedraw = false;
		}

		// HUD/wind redraw
		int relHeading;
		if (gameType == 3) {
			relHeading = heading - FixedMath.b(this.players[currentPlayer].heading);
		} else {
			relHeading = heading - FixedMath.b(this.players[humanPlayer].heading);
		}
		if (relHeading < 0) relHeading += 360;
		int transform, frame;
		// Each 90° quadrant selects a rotation, and the remainder picks one of four frames: 0..89
		// divided by 23 gives 0..3.
		if (relHeading >= 270) {
			transform = Sprite.TRANS_ROT270;
			frame = (relHeading % 90) / 23;
		} else if (relHeading >= 180) {
			transform = Sprite.TRANS_ROT180;
			frame = (relHeading % 90) / 23;
		} else if (relHeading >= 90) {
			transform = Sprite.TRANS_ROT90;
			frame = (relHeading % 90) / 23;
		} else {
			transform = Sprite.TRANS_NONE;
			frame = (relHeading % 90) / 23;
		}
		if (this.arrowTransform != transform || this.arrowFrame != frame || this.lastWind != windSpeed) {
			this.arrowTransform = transform;
			this.arrowFrame = frame;
			this.windArrow.setTransform(this.arrowTransform);
			this.windArrow.setFrame(this.arrowFrame);
			this.lastWind = windSpeed;
			hudDirty = true;
		}

		boolean drawPower = false;
		// The power bar is shown only for a locally controlled thrower. needsUpdate is consumed
		// here so each change draws once.
		if (gameType == 3 || this.currentPlayer == this.humanPlayer) {
			drawPower = players[currentPlayer].needsUpdate;
			players[currentPlayer].needsUpdate = false;
		}

		if (hudDirty) {
			hudDirty = false;
			// Draw HUD background
			g.drawImage(this.hudImage, 0, 320 - this.hudImage.getHeight(), 20);
			// Draw wind arrow
			g.translate(0, 227);
			// This centres the arrow frame in a 49-pixel box at (11, 10) inside the HUD.
			int arrowX = 11 + (49 - this.arrowSize)/2;
			int arrowY = 10 + (49 - this.arrowSize)/2;
			// With the default reference pixel, rotated frames extend into negative coordinates,
			// so offsets shift them back. ROT180 falls through to add both x and y, ROT90 adds x
			// only, and ROT270 adds y only.
			switch (this.arrowTransform) {
				case Sprite.TRANS_ROT180:
					arrowX += this.arrowSize;
				case Sprite.TRANS_ROT270:
					arrowY += this.arrowSize;
					break;
				case Sprite.TRANS_ROT90:
					arrowX += this.arrowSize;
					break;
			}
			g.translate(arrowX, arrowY);
			this.windArrow.paint(g);
			g.translate(-arrowX, -arrowY);
			// Draw wind speed
			g.setFont(LawnDarts.instance.fontBoldMedium);
			g.setColor(0);
			LawnDarts.drawCenteredText(g, "" + this.lastWind + " mph", 9, 66, 52, 22);
			// Draw scores
			g.setColor(0xFFFFFF);
			g.setFont(LawnDarts.instance.fontBoldLarge);
			LawnDarts.drawCenteredText(g, "" + players[0].pendingPower, 90, 35, 54, 30);
			LawnDarts.drawCenteredText(g, "" + players[1].pendingPower, 172, 35, 54, 30);
			g.translate(0, -227);
		}

		if (drawPower) {
			g.translate(0, 227);
			LawnDarts.drawClippedImage(g, this.hudImage, 72, 8, 72, 8, 160, 16);
			int bar;
			g.setColor(0xFFD600);
			// This maps power from MIN_ANGLE..MAX_ANGLE onto 0..153 pixels, then adds 3 so the
			// marker starts inside the bar at x 72.
			bar = ((players[currentPlayer].power - TurnController.MIN_ANGLE) * 153) / (TurnController.MAX_ANGLE - TurnController.MIN_ANGLE);
			bar = 3 + bar;
			g.translate(72 + bar, 8);
			g.fillTriangle(-3, 0, 0, 15, 3, 0);
			g.translate(-(72 + bar), -8);
			g.translate(0, -227);
		}

		boolean isCamDart;
		if (gameType == 3) {
			isCamDart = players[currentPlayer].activeDart != null && players[currentPlayer].activeDart.type == 3 && players[currentPlayer].activeDart.attached;
		} else {
			isCamDart = players[humanPlayer].activeDart != null && players[humanPlayer].activeDart.type == 3 && players[humanPlayer].activeDart.attached;
		}
		if (isCamDart) {
			g.setFont(LawnDarts.instance.fontBoldMedium);
			g.setColor(0);
			g.drawString("-AIM LASDART-", 120, 5, Graphics.TOP|Graphics.HCENTER);
		}

		if (scoringSide != 0) {
			int targetWidth = Math.min(80, 106);
			int boxX;
			int targetHeight = targetWidth;
			// The insets are 80 by 80 pixels with their top at 320 - 80 - 93 - 5 = 142, just above
			// the HUD.
			int targetY = 320 - targetHeight - 93 - 5;
			int margin = 15;
			// The light direction is saved in scratchB and replaced for the inset renders, then
			// restored after focusCamera resets the full viewport. Skipping the restore would
			// leave the main view lit the inset way.
			scratchB.a(sky.a);
			sky.b(GRAVITY_VEC);
			if ((scoringSide & 1) > 0) {
				boxX = margin - 2;
				g.setColor(0xFF0000);
				g.fillRect(boxX, targetY - 2, targetWidth + 4, 2);
				g.fillRect(boxX, targetY + targetHeight, targetWidth + 4, 2);
				g.fillRect(boxX, targetY, 2, targetHeight);
				g.fillRect(boxX + 2 + targetWidth, targetY, 2, targetHeight);
				g.setColor(groundColor);
				g.fillRect(margin, targetY, targetWidth, targetHeight);
				players[0].avatarHead.r = true;
				players[1].avatarHead.r = false;
				players[0].a(camera);
				focusRegion(margin, targetY, targetWidth, targetHeight);
				engine.a.a(g, camera);
			}
			if ((scoringSide & 2) > 0) {
				boxX = 240 - targetWidth - margin;
				g.setColor(0x3F3FFF);
				g.fillRect(boxX - 2, targetY - 2, targetWidth + 4, 2);
				g.fillRect(boxX - 2, targetY + targetHeight, targetWidth + 4, 2);
				g.fillRect(boxX - 2, targetY, 2, targetHeight);
				g.fillRect(boxX + targetWidth, targetY, 2, targetHeight);
				g.setColor(groundColor);
				g.fillRect(boxX, targetY, targetWidth, targetHeight);
				players[0].avatarHead.r = false;
				players[1].avatarHead.r = true;
				players[1].a(camera);
				focusRegion(boxX, targetY, targetWidth, targetHeight);
				engine.a.a(g, camera);
			}
			focusCamera();
			sky.b(scratchB);
			g.setClip(0, 0, 240, 320);
		}

		if (this.paused || activeDialog != null) {
			g.translate(120, 160);
			(this.paused ? this.pauseDialog : this.activeDialog).a(g);
			g.translate(-120, -160);
			hudDirty = true;
		}
    }

    private void focusCamera() {
        int fov = FixedMath.a(150);
        int farPlane = FixedMath.a(5750);
        camera.c(0, 0, 240, 227);
        if (camera.j < camera.k) {
            int angleY = FixedMath.c(camera.k);
            int angleX = FixedMath.c(camera.j);
            int halfFov = FixedMath.c(45);
            camera.a(FixedMath.f(halfFov), FixedMath.b(angleY, angleX), fov, farPlane);
        } else {
            int angleX = FixedMath.c(camera.j);
            int angleY = FixedMath.c(camera.k);
            int halfFov = FixedMath.c(45);
            camera.b(FixedMath.f(halfFov), FixedMath.b(angleX, angleY), fov, farPlane);
        }
    }

    private void focusRegion(int minX, int minY, int width, int height) {
        int fov = FixedMath.a(150);
        int farPlane = FixedMath.a(1000);
        camera.c(minX, minY, width, height);
        if (camera.j < camera.k) {
            int angleY = FixedMath.c(camera.k);
            int angleX = FixedMath.c(camera.j);
            int halfFov = FixedMath.c(45);
            camera.a(FixedMath.f(halfFov), FixedMath.b(angleY, angleX), fov, farPlane);
        } else {
            int angleX = FixedMath.c(camera.j);
            int angleY = FixedMath.c(camera.k);
            int halfFov = FixedMath.c(45);
            camera.b(FixedMath.f(halfFov), FixedMath.b(angleX, angleY), fov, farPlane);
        }
    }

    public final void onEnter() {
        active = true;
        needsRedraw = true;
        hudDirty = true;
		if (bonusView != null) {
			bonusView.G = true;
		}
        // themeName is cleared after building, so re-entering the screen resumes the same level
        // instead of rebuilding it.
        if (themeName != null) {
            buildLevel(spriteOne, spriteTwo, themeName);
            themeName = null;
        }
        LawnDarts.setFlag(currentMusic, true);
        try {
            hudImage = Image.createImage(ImagePaths.c);
            Image arrowImg = Image.createImage(ImagePaths.d);
            // Frames are square at half the image width. Frames 0..3 therefore read the image as
            // two columns.
            this.arrowSize = arrowImg.getWidth()/2;
            this.windArrow = new Sprite(arrowImg, this.arrowSize, this.arrowSize);
            this.arrowTransform = Sprite.TRANS_ROT180;
        } catch (Exception e) {}

        try {
            Thread.sleep(100);
        } catch (InterruptedException ignored) {}
    }

    public final void onExit() {
        hudImage = null;
        windArrow = null;
        active = false;
        LawnDarts.setLabel(currentMusic);
        try {
            Thread.sleep(100);
        } catch (InterruptedException ignored) {}
    }

    public final void onKey(int elapsed) {
        if (world == null) {
            return;
        }

		if (paused) {
			pauseDialog.b(elapsed);
			needsRedraw = true;
			return;
		}

        advanceState();

		// idleTimer set to -1 stops further counting, so the move to state 1 is requested only
		// once, after 500 ms.
		if (state2 == 0) {
            if (idleTimer != -1) {
                idleTimer += elapsed;
                if (idleTimer > 500) {
                    idleTimer = -1;
                    nextState = 1;
                }
            }
		} else if (state2 == 2) {
			if (gameType != 5) {
				// Both generators get the same seed, and the host (gameType 13) sends it before
				// the guest (gameType 5) reads it. Both devices then draw the same coin toss, wind
				// and dart rolls, but only while every aimRandom call happens in the same order on
				// each side.
				int seed = (int) System.currentTimeMillis();
				aimRandom.setSeed(seed);
				scatterRandom.setSeed(seed);
				coinToss();
				if (gameType == 13) {
					netSession.a(4);
					try {
						netSession.l.writeInt(seed);
					} catch (IOException e) {
						abortOnlineGame();
					}
					netSession.c();
				}
			} else {
				if (netSession.b) {
					abortOnlineGame();
				} else if (netSession.a() > 0) {
					int seed = 0;
					try {
						seed = netSession.h.readInt();
					} catch (IOException ignored) {
					}
					netSession.b();
					aimRandom.setSeed(seed);
					scatterRandom.setSeed(seed);
					coinToss();
				}
			}
        } else if (state2 == 9) {
            if (delayTimer > 0) {
                delayTimer -= elapsed;
                if (delayTimer <= 0) {
                    roundOverDialog.e();
                }
            }
		} else if (state2 == 10) {
			// One dart is settled every 500 ms. In modes 2 and 3, index 0 stays in the list, so
			// entries are taken from index 1 and the test needs more than one. State 8 follows
			// only once nothing beyond the kept entry remains.
			delayTimer -= elapsed;
			if (delayTimer <= 0) {
				delayTimer = 500;
				if (((gameMode == 2 || gameMode == 3) && Dart.instances.size() > 1) || ((gameMode == 0 || gameMode == 1) && Dart.instances.size() > 0)) {
					int dartIndex = 0;
					if (gameMode == 2 || gameMode == 3) {
						dartIndex = 1;
					}
					Dart dart = (Dart) Dart.instances.elementAt(dartIndex);
					// The guest (gameType 5) never credits score locally; it receives the host's
					// totals in state 8. The host adds each dart's score to H so it can send them.
					if (gameType != 5) {
						int score = dart.counter;
						dart.owner3.addPower(score);
						hudDirty = true;
						if (score > 0) {
							dart.owner3.x++;
						}
						if (gameType == 13) {
							dart.owner3.H += score;
						}
					}
					dart.a();
					phase = 1;
				} else {
					nextState = 8;
				}
			}
		} else if (state2 == 7) {
			stateTimer += elapsed;
			if (stateTimer > 1000) {
				scoringSide = 0;
				hudDirty = true;
				phase = 1;
				throwDefault();
				// roundCount counts throws across both players. In modes 2 and 3, the first round
				// (bonusRounds still 0) ends after 7 throws, and every other round ends after 6.
				if ((gameMode == 2 || gameMode == 3) && bonusRounds == 0) {
					if (roundCount >= 7) {
						nextState = 9;
					} else {
						nextState = 4;
					}
				} else {
					if (roundCount >= 6) {
						nextState = 9;
					} else {
						nextState = 4;
					}
				}
			}
		} else if (state2 == 11) {
			stateTimer += elapsed;
			if (gameMode == 1 || gameMode == 3) {
				if (stateTimer > 500) nextState = 4;
			} else if (gameType == 3) {
				// Each threshold test fires only on the frame that crosses it. With elapsed at 40,
				// a timer going from 1480 to 1520 fires once, and the next frame at 1560 does not.
				if (stateTimer > 1500 && stateTimer - elapsed <= 1500) {
					if (activeDialog == scoreDialogOne) {
						activeDialog.e();
					}
				} else if (stateTimer > 2000 && stateTimer - elapsed <= 2000) {
					showDialog(scoreDialogTwo);
				} else if (stateTimer > 3500 && stateTimer - elapsed <= 3500) {
					if (activeDialog == scoreDialogTwo) {
						activeDialog.e();
					}
				} else if (stateTimer > 4000) {
					nextState = 4;
				}
			} else {
				if (stateTimer > 1500 && stateTimer - elapsed <= 1500) {
					if (activeDialog == scoreDialogOne) {
						activeDialog.e();
					}
				} else if (stateTimer > 2000) {
					nextState = 4;
				}
			}
		} else if (state2 == 12) {
			stateTimer += elapsed;
			if (stateTimer > 1500) {
				nextState = 13;
			}
		} else if (state2 == 13) {
			stateTimer += elapsed;
			if (stateTimer > 1500 && stateTimer - elapsed <= 1500) {
				phase = 0;
				if (currentPlayer == 0) {
					scoringSide = 2;
				} else {
					scoringSide = 1;
				}
				players[otherPlayer].avatarHead.play(1, false);
			}
			if (stateTimer > 3000) {
				closeSession();
				LawnDarts.instance.game.a(players[0].pendingPower, players[1].pendingPower);
				resetState();
				host.a(LawnDarts.instance.game);
				return;
			}
		} else if (state2 == 14) {
			stateTimer += elapsed;
			if (stateTimer > 1500) {
				nextState = 15;
			}
		} else if (state2 == 15) {
			stateTimer += elapsed;
			if (stateTimer > 1500 && stateTimer - elapsed <= 1500) {
				phase = 0;
				if (currentPlayer == 0) {
					scoringSide = 2;
				} else {
					scoringSide = 1;
				}
				players[otherPlayer].avatarHead.play(0, false);
			}
			if (stateTimer > 3000) {
				closeSession();
				LawnDarts.instance.game.d(currentPlayer);
				resetState();
				host.a(LawnDarts.instance.game);
				return;
			}
		}

		players[0].update(elapsed);
		players[1].update(elapsed);

		if ((gameType == 3 && players[currentPlayer].phase == 3)
				|| players[currentPlayer].phase == 3) {
			bonusView.b(elapsed);
		} else if (phase != 0) {
			engine.a.a(elapsed);

			// This stays true only if every dart has state3 4, so an empty list also counts as
			// settled.
			boolean darts_built = true;
			for (int i = 0; i < Dart.instances.size(); i++) {
				Vec3 pointAim = scratchA;
				Vec3 pointLook = scratchB;
				Vec3 pointUp = scratchC;
				Matrix3 orientationProxy = scratchQuat;
				Dart dart;
				dart = (Dart) Dart.instances.elementAt(i);
				if (dart.state3 == 1) {
					aimDir.a(dart.f());
					if (FixedMath.c(pointAim, aimDir, AIM_OFFSET)) {
						FixedMath.c(pointLook, pointAim, FixedMath.f);
						if (FixedMath.c(pointLook, AIM_OFFSET)) {
							FixedMath.c(pointUp, pointLook, pointAim);
							orientationProxy.a(pointLook.a, -pointUp.a, pointAim.a, pointLook.b, -pointUp.b, pointAim.b, pointLook.c, -pointUp.c, pointAim.c);
							dart.a(orientationProxy);
						}
					}
				} else if (dart.state3 == 2) {
					scratchVec.a(dart.l);
					scratchVec.c -= dart.K.a.c;
					dart.a(scratchVec);
					dart.c(FixedMath.a);
					// The result is kept until state 7, where 1 and 2 react for the thrower and 3
					// and 4 for the other side. For the opponent's throw outside gameType 3, only
					// 2 and 4 are handled.
					scoreResult = dart.a(gameType == 3 ? currentPlayer : humanPlayer);
				}
				if (dart.state3 != 4) {
					darts_built = false;
				}
			}
			if (state2 == 5 && darts_built) {
				for (int i = 0; i < Dart.instances.size(); i++) {
					Dart dart = (Dart) Dart.instances.elementAt(i);
					if (dart.type == 6) {
						dart.g();
					}
				}
				nextState = 6;
			}
			if (state2 == 5) {
				if (gameType == 3 || currentPlayer == humanPlayer) {
					throwAtTarget(players[currentPlayer].activeDart);
				} else {
					throwDefault();
				}
			} else if (state2 == 6) {
				powerTimer -= elapsed;
				int powerRatio = 0x0010000;
				if (gameType == 3 || currentPlayer == humanPlayer) {
					if (powerTimer > 500) {
						// Power ramps during the first 1000 ms of the 1500 ms window set on
						// entering state 6. At powerTimer 1500 the ratio is 0, at 1000 it is
						// 0x8000 (0.5), and from 500 down it stays at 0x10000 (1.0).
						powerRatio = ((1000 - (powerTimer - 500)) * 0x0010000)/1000;
					}
					throwWithPower(powerRatio);
				} else {
					throwDefault();
				}
				if (powerTimer <= 0) {
					powerTimer = 0;
					nextState = 7;
				}
			} else if (state2 != 13 && state2 != 15) {
				throwDefault();
				phase = 0;
			}

			needsRedraw = true;
			if (phase == 1) {
				phase = 0;
			}
		} else if (scoringSide != 0) {
			engine.a.a(elapsed);
		}

        if (roundOver && scoringSide == 0) {
            needsRedraw = true;
			showBallCamera();
        }

        // activeDialog is cleared before the dismissal handler runs, so the handler can show the
        // next dialog (tutorial chain, toss) without it being wiped afterward.
        if (activeDialog != null) {
            activeDialog.b(elapsed);
            if(activeDialog.j()) {
                BaseScreen dialog = activeDialog;
                activeDialog = null;
                onDialogDismissed(dialog);
            }
            needsRedraw = true;
        }
    }

    private void showTurnDialog() {
        if (turnDialog != null) {
            turnDialog = null;
        }
        if (gameType == 3) {
			turnDialog = new BaseScreen(this);
			turnDialog.d(3);
			turnDialog.a(players[0].avatarName + " is Red", false);
			turnDialog.a(players[1].avatarName + " is Blue", false);
			turnDialog.a("OK", true);
			turnDialog.a(false);
		} else {
			turnDialog = new BaseScreen(this);
			turnDialog.d(3);
			turnDialog.a("Your opponent is", false);
			turnDialog.a(players[opponentIndex].avatarName + "!", false);
			turnDialog.a("OK", true);
			turnDialog.a(false);
		}
        showDialog(turnDialog);
    }

    /**
     * Returns a fixed-point distance in the ground plane between the dart and targetPoint.
     */
    public final int distanceFromTarget(Dart dart) {
        Vec3 pos = dart.ae;
        int dx = pos.a - targetPoint.a;
        int dy = pos.b - targetPoint.b;
        // Distance is measured in x and y only, so a dart's height above the ground does not
        // affect scoring.
        return FixedMath.e(FixedMath.a(dx, dx) + FixedMath.a(dy, dy));
    }

    public final int scoreZone(Dart dart) {
		// Modes 2 and 3 score 1 only when this dart is strictly closer than every dart of the
		// other side, ignoring type 7 darts, so a tie scores 0. If no opposing dart exists, the
		// large starting value lets any dart score.
		if (gameMode != 0 && gameMode != 1) {
			int owner_player = dart.owner3.playerIndex;
			int best = FixedMath.a(100000);
			for (int i = 0; i < Dart.instances.size(); i++) {
				Dart otherDart = (Dart) Dart.instances.elementAt(i);
				if (otherDart.type == 7) continue;
				if (otherDart.owner3.playerIndex == owner_player) continue;
				int d = distanceFromTarget(otherDart);
				if (d < best) best = d;
			}
			if (distanceFromTarget(dart) < best) {
				return 1;
			} else {
				return 0;
			}
		} else {
			// Modes 0 and 1 use two rings: under GAME_SCORE_CLOSE scores 2, under GAME_SCORE_FAR
			// scores 1, matching the "+2 inner, +1 outer" tutorial text.
			int d = distanceFromTarget(dart);
			if (d < GAME_SCORE_CLOSE) return 2;
			if (d < GAME_SCORE_FAR) return 1;
			return 0;
		}
    }

    public final int scoreForPlayer(int index) {
        int score = 0;
        for (int i = 0; i < Dart.instances.size(); i++) {
            Dart dart = (Dart) Dart.instances.elementAt(i);
            if (dart.owner3.playerIndex != index) continue;
            score += scoreZone(dart);
        }
        return score;
    }

    private void coinToss() {
        if (this.tossDialog != null) this.tossDialog = null;
        // A zero or negative draw lets player 0 start. This is the first aimRandom draw after
        // seeding, so online peers agree on who goes first.
        boolean value = aimRandom.nextInt() > 0;
        tossDialog = new BaseScreen(this);
		tossDialog.d(4);
		tossDialog.a(players[(value)?1:0].avatarName + " wins the", false);
		tossDialog.a("coin toss and", false);
		tossDialog.a("goes first!", false);
		tossDialog.a("OK", true);
		tossDialog.a(false);
        currentPlayer = (value ? 1 : 0);
        otherPlayer = 1 - currentPlayer;
        nextState = 3;
        showDialog(tossDialog);
    }

    private void throwWithPower(int powerRatio) {
        scratchB.a(players[currentPlayer].activeDart.ae);
        scratchA.a(aimDir);
        scratchA.c = 0;
        FixedMath.c(scratchA, AIM_OFFSET);
        // Negation happens before the arithmetic shift, so odd negative values round toward
        // negative infinity. For example, -3 becomes -2, not -1.
        scratchA.a = -scratchA.a >> 1;
        scratchA.b = -scratchA.b >> 1;
        // The shift binds more loosely than the addition, so the whole sum is halved. With
        // powerRatio at 0x10000 (1.0), the lift grows by half of FixedMath.a(100) plus 0.5.
        scratchA.c += FixedMath.a(100) + powerRatio >> 1;
        // The scale factor is powerRatio + 1.0, so it ranges from 1.0 to 2.0 across the power
        // window.
        FixedMath.a(scratchA, powerRatio + 0x0010000);
        scratchB.c += FixedMath.a(25);
        FixedMath.a(scratchA, scratchB);
        applyAim(camera, scratchA, scratchB);
    }

    private void throwAtTarget(Dart dart) {
        scratchB.a(dart.ae);
		// When this test holds, a fixed (0, 1, 0) stands in for aimDir before it is flattened and
		// scaled.
		if (aimDir.b(FixedMath.a))
			scratchA.a(0, 0x0010000, 0);
        else
			scratchA.a(aimDir);
        scratchA.c = 0;
        FixedMath.c(scratchA, AIM_OFFSET);
        scratchA.a = -scratchA.a >> 1;
        scratchA.b = -scratchA.b >> 1;
        scratchA.c += FixedMath.a(100);
        scratchB.c += FixedMath.a(25);
        FixedMath.a(scratchA, scratchB);
        applyAim(camera, scratchA, scratchB);
    }

    private void throwDefault() {
        scratchB.a(cameraOffset);
        scratchA.a(0, 0x0010000, 0);
        Vec3 playerPos = scratchA;
        FixedMath.a(playerPos, players[gameType == 3 ? currentPlayer : humanPlayer].aimPos);
        scratchB.a += scratchA.a >> 1;
        scratchB.b += scratchA.b >> 1;
        scratchA.a = -scratchA.a >> 1;
        scratchA.b = -scratchA.b >> 1;
        scratchA.c += FixedMath.a(100);
        scratchB.c += FixedMath.a(25);
        FixedMath.a(scratchA, scratchB);
        applyAim(camera, scratchA, scratchB);
    }

    private void showBallCamera() {
        // These are fixed look values in 16.16: 0x8000 is 0.5, 0x4000 is 0.25 and 0x1000 is 1/16.
        scratchA.a = 0x00008000;
        scratchA.b = 0x00004000;
        scratchA.c = 0x00004000;
        scratchB.a = 0;
        scratchB.b = 0;
        scratchB.c = 0x00001000;
        applyAim(camera, scratchA, scratchB);
    }

    public final void onPointerPress(int key) {
		// While the player is in phase 3, key 2002 is forwarded as 8 instead of opening the pause
		// menu.
		if (players[currentPlayer].phase == 3) {
			if (key == 2002) {
				players[currentPlayer].onKeyPress(8);
			}
		} else {
			if (key == 2001 || key == 2002) {
				showPauseMenu();
				return;
			}
		}
		if (paused) {
			pauseDialog.a(key);
			return;
		}
		if (activeDialog != null) {
			activeDialog.a(key);
			return;
		}

        if (gameType == 3) {
            if (players[currentPlayer] == null) return;
            players[currentPlayer].onKeyPress(key);
        } else {
            if (players[humanPlayer] == null) return;
            players[humanPlayer].onKeyPress(key);
        }
    }

	private void showPauseMenu() {
		// (gameType & 5) is nonzero for 5 and 13 (result 5) and also for 3 (result 1), so the
		// colour is set in those modes. It stays zero for 0.
		if ((gameType & 5) > 0) {
			(pauseDialog).y = humanPlayer == 0 ? 0xFF0000 : 0x3F3FFF;
		}
		paused = true;
		pauseDialog.I = 1;
	}

    public final void onPointerRelease(int key) {
		if (paused) {
			return;
		}
		if (activeDialog != null) {
			return;
		}

        if (gameType == 3) {
            if (players[currentPlayer] == null) return;
            players[currentPlayer].onKeyRelease(key);
        } else {
            if (players[humanPlayer] == null) return;
            players[humanPlayer].onKeyRelease(key);
        }
    }

    public final void handleEvent(BaseScreen dialog, int level) {
		if (paused) {
			paused = false;
			needsRedraw = true;
			// The pause dialog's first choice, "Yes", leaves for the game screen. In the modes
			// where (gameType & 5) is nonzero, state and the socket are dropped first.
			if (level == 0) {
				if ((gameType & 5) > 0) {
					resetState();
					closeSession();
				}
				if (gameType == 3) {
					if (players[currentPlayer] != null) players[currentPlayer].n = 0;
				} else {
					if (players[humanPlayer] != null) players[humanPlayer].n = 0;
				}
				host.a(LawnDarts.instance.game);
			}
			return;
		}
		if (dialog == tutorialDialog || dialog == tutorialDialogTwo || dialog == tutorialDialogThree) {
			dialog.e();
		} else if (dialog == opponentThrowDialog) {
			// The opponent's throw dialog cannot be closed by player input.
			return;
		} else if (level == -1) {
			return;
		} else {
			dialog.e();
		}
    }

	private void applyAim(Camera camera, Vec3 worldPos, Vec3 cursorPos) {
		FixedMath.b(scratchVec, cursorPos, worldPos);
		FixedMath.c(scratchVec, AIM_OFFSET);
		camera.a(worldPos, scratchVec, FixedMath.f);
		int skyAngle = 0;
		int angle_b = 0;
		if (Math.abs(scratchVec.a) < Math.abs(scratchVec.b)) {
			if (scratchVec.b < 0) {
				skyAngle = FixedMath.b(scratchVec.a, scratchVec.b);
				skyAngle = FixedMath.k(skyAngle);
			} else if (scratchVec.b > 0) {
				skyAngle = FixedMath.b(scratchVec.a, scratchVec.b);
				// 205887 is half of 411774, the 2π constant used in randomizeWind. That makes it
				// π, and 102943 and 308829 are π/2 and 3π/2.
				skyAngle = 205887 + FixedMath.k(skyAngle);
			}
		} else if (scratchVec.a < 0) {
			angle_b = FixedMath.b(scratchVec.b, scratchVec.a);
			skyAngle = 102943 - FixedMath.k(angle_b);
		} else if (scratchVec.a > 0) {
			angle_b = FixedMath.b(scratchVec.b, scratchVec.a);
			skyAngle = 308829 - FixedMath.k(angle_b);
		}
		skyAngle = FixedMath.b(FixedMath.g(skyAngle));
		angle_b = skyAngle;
		skyAngle = 360 * skyAngle/256;
		angle_b = skyAngle;
		angle_b = 2 * angle_b;
		// The doubled angle is wrapped into 0..255 because it becomes scrollX, which the backdrop
		// code tiles with two copies. A value of -10 becomes -10 % 256 + 256 = 246.
		if (angle_b >= 256) {
			angle_b = angle_b % 256;
		}
		if (angle_b < 0) {
			angle_b = angle_b % 256 + 256;
		}
		skyAngle = angle_b;
		// Vertical backdrop scroll comes from the look vector's z component and is clamped at
		// zero.
		int scatter = -FixedMath.b(scratchVec.c * 100) - 10;
		if (scatter < 0) scatter = 0;
		scrollX = skyAngle;
		scrollY = scatter;
	}

	public final void applyDartForce(Dart dart, Vec3 force, Matrix3 basis) {
		scratchB.a(force);
		scratchA.a(0, 65536, 0);
		FixedMath.a(scratchA, basis);
		scratchB.a += scratchA.a >> 1;
		scratchB.b += scratchA.b >> 1;
		dart.a(scratchB);
	}

	private void advanceState() {
		// Entry actions run once, on the frame nextState changes. Setting nextState to the current
		// state does nothing, and a change made during a frame takes effect at the next onKey.
		if (state2 == nextState) return;
		state2 = nextState;
		if (state2 == 1) {
			if (LawnDarts.instance.tutorialOn) {
				if (LawnDarts.instance.audio != null && LawnDarts.instance.audio.f() == 2) {
					tutorialDialog.a(2, "Tilt to aim left");
					tutorialDialog.a(3, "and right. Then");
					tutorialDialog.a(4, "swing to throw!");
				} else {
					tutorialDialog.a(2, "Aim left and right");
					tutorialDialog.a(3, "Choose your power");
					tutorialDialog.a(4, "Hit Fire to throw");
				}
				showDialog(tutorialDialog);
			} else {
				showTurnDialog();
			}
		} else if (state2 == 4) {
			randomizeWind();
			// The coin-toss winner throws first, and turns alternate only from the second throw
			// on.
			if (roundCount > 0) {
				int swap = otherPlayer;
				otherPlayer = currentPlayer;
				currentPlayer = swap;
			}
			players[currentPlayer].spawnDartAt = 1;
			players[otherPlayer].spawnDartAt = 8;
		} else if (state2 == 5) {
			roundCount++;
			phase = 2;
			players[otherPlayer].spawnDartAt = 9;
			stateTimer = 0;
			for (int i = 0; i < Dart.instances.size(); i++) {
				Dart dart = (Dart) Dart.instances.elementAt(i);
				if (dart.type == 6) {
					dart.g();
				}
			}
		} else if (state2 == 6) {
			powerTimer = 1500;
		} else if (state2 == 7) {
			if (gameType == 3) {
				if (scoreResult == 1) {
					scoringSide = currentPlayer == 0 ? 1 : 2;
					players[currentPlayer].avatarHead.play(0, false);
					LawnDarts.setFlag("/sounds/applause", false);
				} else if (scoreResult == 2) {
					scoringSide = currentPlayer == 0 ? 1 : 2;
					players[currentPlayer].avatarHead.play(1, false);
					LawnDarts.setFlag("/sounds/boo", false);
				} else if (scoreResult == 3) {
					scoringSide = currentPlayer == 0 ? 2 : 1;
					players[otherPlayer].avatarHead.play(1, false);
					LawnDarts.setFlag("/sounds/applause", false);
				} else if (scoreResult == 4) {
					scoringSide = currentPlayer == 0 ? 2 : 1;
					players[otherPlayer].avatarHead.play(0, false);
					LawnDarts.setFlag("/sounds/boo", false);
				}
			} else {
				if (humanPlayer == currentPlayer) {
					if (scoreResult == 1) {
						scoringSide = humanPlayer == 0 ? 1 : 2;
						players[humanPlayer].avatarHead.play(0, false);
						LawnDarts.setFlag("/sounds/applause", false);
					} else if (scoreResult == 2) {
						scoringSide = humanPlayer == 0 ? 1 : 2;
						players[humanPlayer].avatarHead.play(1, false);
						LawnDarts.setFlag("/sounds/boo", false);
					} else if (scoreResult == 3) {
						scoringSide = humanPlayer == 0 ? 2 : 1;
						int other = humanPlayer == 0 ? 1 : 0;
						players[other].avatarHead.play(1, false);
						LawnDarts.setFlag("/sounds/applause", false);
					}
				} else {
					if (scoreResult == 2) {
						scoringSide = humanPlayer == 0 ? 1 : 2;
						players[humanPlayer].avatarHead.play(1, false);
						LawnDarts.setFlag("/sounds/boo", false);
					} else if (scoreResult == 4) {
						scoringSide = humanPlayer == 0 ? 2 : 1;
						int other = humanPlayer == 0 ? 1 : 0;
						players[other].avatarHead.play(0, false);
						LawnDarts.setFlag("/sounds/boo", false);
					}
				}
			}
		} else if (state2 == 9) {
			// Incrementing here means later rounds in modes 2 and 3 use the 6-throw limit checked
			// in state 7.
			bonusRounds++;
			if ((gameType & 5) > 0) {
				(roundOverDialog).y = humanPlayer == 0 ? 0xFF0000 : 0x3F3FFF;
			}
			showDialog(roundOverDialog);
			delayTimer = 1500;
			phase = 1;
		} else if (state2 == 10) {
			delayTimer = 500;
			phase = 1;
			// Every dart's counter is computed before any dart is removed. In modes 2 and 3,
			// scoreZone compares against the other darts still listed, so scoring after removals
			// would change results.
			players[0].H = 0;
			players[1].H = 0;
			players[0].x = 0;
			players[1].x = 0;
			for (int i = 0; i < Dart.instances.size(); i++) {
				Dart dart = (Dart) Dart.instances.elementAt(i);
				dart.counter = scoreZone(dart);
			}
		} else if (state2 == 8) {
			roundCount = 0;
			if (gameType == 13) {
				netSession.a(4);
				try {
					// Each total travels as one byte, and readByte on the guest sign-extends it.
					// Values only survive the trip within 0..127.
					netSession.l.writeByte(players[0].H);
					netSession.l.writeByte(players[1].H);
					netSession.l.writeByte(players[0].x);
					netSession.l.writeByte(players[1].x);
				} catch (IOException e) {
					abortOnlineGame();
				}
				netSession.c();
			} else if (gameType == 5) {
				// This spins without sleeping until data is available, the session reports b, or
				// 10000 ms pass. Every exit still falls through to the reads below, whose
				// IOException is ignored.
				long timer = System.currentTimeMillis();
				while (true) {
					if (netSession.b) {
						abortOnlineGame();
						break;
					}
					if (netSession.a() > 0) {
						break;
					}
					if (System.currentTimeMillis() - timer > 10000) {
						abortOnlineGame();
						break;
					}
				}
				try {
					players[0].H = netSession.h.readByte();
					players[1].H = netSession.h.readByte();
					players[0].x = netSession.h.readByte();
					players[1].x = netSession.h.readByte();
				} catch (IOException ignored) {
				}
				netSession.b();
				players[0].addPower(players[0].H);
				players[1].addPower(players[1].H);
			}
			if (gameMode == 0 || gameMode == 2) {
				for (int player = 0; player < 2; player++) {
					for (int i = 0; i < players[player].x; i++) {
						// This roll also consumes aimRandom, so it has to run on host and guest
						// with the same x counts to keep the shared sequence in step. nextInt() %
						// 100 can be negative, and the sign flip maps it to 0..99. Buckets: 0-18
						// gives index 3 (19 values), 19-36 gives 1, 37-54 gives 2, 55-72 gives 4,
						// 73-90 gives 6 (18 values each), and 91-99 gives 5 (9 values).
						int dartType = aimRandom.nextInt() % 100;
						if (dartType < 0) {
							dartType = dartType * -1;
						}
						int index;
						if (dartType <= 18) {
							index = 3;
						} else if (dartType <= 36) {
							index = 1;
						} else if (dartType <= 54) {
							index = 2;
						} else if (dartType <= 72) {
							index = 4;
						} else if (dartType <= 90) {
							index = 6;
						} else {
							index = 5;
						}
						players[player].y[i] = index;
					}
				}
			}
			// A win needs at least 21 and a strict lead, so equal scores at 21 or more play
			// another round. Outside gameType 3, an opponent win goes to state 14 with
			// currentPlayer kept on the human, who gets the losing animation in state 15.
			if (gameType == 3) {
				if (players[humanPlayer].pendingPower >= 21
						&& players[humanPlayer].pendingPower > players[opponentIndex].pendingPower) {
					currentPlayer = humanPlayer;
					otherPlayer = opponentIndex;
					nextState = 12;
				} else if (players[opponentIndex].pendingPower >= 21
						&& players[opponentIndex].pendingPower > players[humanPlayer].pendingPower) {
					currentPlayer = opponentIndex;
					otherPlayer = humanPlayer;
					nextState = 12;
				} else {
					nextState = 11;
				}
			} else {
				if (players[humanPlayer].pendingPower >= 21
						&& players[humanPlayer].pendingPower > players[opponentIndex].pendingPower) {
					currentPlayer = humanPlayer;
					otherPlayer = opponentIndex;
					nextState = 12;
				} else if (players[opponentIndex].pendingPower >= 21
						&& players[opponentIndex].pendingPower > players[humanPlayer].pendingPower) {
					currentPlayer = humanPlayer;
					otherPlayer = opponentIndex;
					nextState = 14;
				} else {
					nextState = 11;
				}
			}
		} else if (state2 == 11) {
			stateTimer = 0;
			for (int player = 0; player < 2; player++) {
				TurnController p = players[player];
				for (int i = 0; i < p.x; i++) {
					// Each earned index (1..6 from the state 8 roll) is tallied into the player's
					// w array.
					p.w[p.y[i]]++;
				}
			}
			if (players[humanPlayer].x > 0) {
				int available = players[humanPlayer].x;
				int more = 0;
				// Up to 6 dart names are listed. Above 6, only 4 are shown plus an "And more" row,
				// and the row count passed to d() is 1 + shown + that extra row.
				if (available > 6) {
					available = 4;
					more = 1;
				}
				(scoreDialogOne).d(1 + available + (more > 0 ? 1 : 0));
				(scoreDialogOne).a("New darts earned:", false);
				for (int i = 0; i < available; i++) {
					scoreDialogOne.a(Dart.DART_NAMES[players[humanPlayer].y[i]], false);
				}
				if (more > 0) (scoreDialogOne).a("And more", false);
				(scoreDialogOne).a(true);
				(scoreDialogOne).y = (humanPlayer == 0 ? 0xFF0000 : 0x3F3FFF);
				showDialog(scoreDialogOne);
			} else if (gameMode == 0 || gameMode == 2) {
				(scoreDialogOne).d(1);
				(scoreDialogOne).a("No darts scored", false);
				(scoreDialogOne).a(true);
				(scoreDialogOne).y = (humanPlayer == 0 ? 0xFF0000 : 0x3F3FFF);
				showDialog(scoreDialogOne);
			}
			if (gameType == 3) {
				if (players[opponentIndex].x > 0) {
					int available = players[opponentIndex].x;
					int more = 0;
					if (available > 6) {
						available = 4;
						more = 1;
					}
					(scoreDialogTwo).d(1 + available + (more > 0 ? 1 : 0));
					(scoreDialogTwo).a("New darts earned:", false);
					for (int i = 0; i < available; i++) {
						scoreDialogTwo.a(Dart.DART_NAMES[players[opponentIndex].y[i]], false);
					}
					if (more > 0) (scoreDialogTwo).a("And more", false);
					(scoreDialogTwo).a(true);
					(scoreDialogTwo).y = (opponentIndex == 0 ? 0xFF0000 : 0x3F3FFF);
				} else if (gameMode == 0 || gameMode == 2) {
					(scoreDialogTwo).d(1);
					(scoreDialogTwo).a("No darts scored", false);
					(scoreDialogTwo).a(true);
					(scoreDialogTwo).y = (opponentIndex == 0 ? 0xFF0000 : 0x3F3FFF);
				}
			}
		} else if (state2 == 12) {
			stateTimer = 0;
		} else if (state2 == 13) {
			// i is stepped back after each node.a() so the node that moves into slot i is not
			// skipped. The players, their heads, the camera and nodes with flag 64 are kept for
			// the closing scene.
			for (int i = 0; i < engine.a.Y; i++) {
				SceneNode node = engine.a.e(i);
				if (node == players[0] || node == players[1] || node == players[0].avatarHead || node == players[1].avatarHead || node.f(64) || node == camera) {
					continue;
				}
				node.a();
				i--;
			}
			this.sky.b(GRAVITY_VEC);
			if (gameType == 3) {
				players[currentPlayer].a(true);
				players[currentPlayer].avatarBody.a(2, false);
			} else {
				players[humanPlayer].a(true);
				players[humanPlayer].avatarBody.a(2, false);
			}
			LawnDarts.setFlag("/sounds/applause", false);
			roundOver = true;
			stateTimer = 0;
			phase = 2;
		} else if (state2 == 14) {
			stateTimer = 0;
		} else if (state2 == 15) {
			for (int i = 0; i < engine.a.Y; i++) {
				SceneNode node = engine.a.e(i);
				if (node == players[0] || node == players[1] || node == players[0].avatarHead || node == players[1].avatarHead || node.f(64) || node == camera) {
					continue;
				}
				node.a();
				i--;
			}
			this.sky.b(GRAVITY_VEC);
			players[humanPlayer].a(true);
			players[humanPlayer].avatarBody.a(1, false);
			LawnDarts.setFlag("/sounds/boo", false);
			roundOver = true;
			stateTimer = 0;
			phase = 2;
		}
	}

    private void onDialogDismissed(BaseScreen dialog) {
        if (dialog == tutorialDialog) {
			if (gameMode == 0 || gameMode == 1) {
				showDialog(tutorialDialogTwo);
			} else {
				showDialog(tutorialDialogThree);
			}
		} else if (dialog == tutorialDialogTwo || dialog == tutorialDialogThree) {
			showTurnDialog();
		}

		if (dialog == turnDialog) {
			nextState = 2;
		} else if (dialog == tossDialog) {
			nextState = 4;
		} else if (dialog == roundOverDialog) {
            nextState = 10;
		} else if (gameType == 3) {
            if (players[currentPlayer] != null)
                players[currentPlayer].onMarkerStateChanged(dialog);
        } else {
            if (players[humanPlayer] != null)
                players[humanPlayer].onMarkerStateChanged(dialog);
        }
    }

    public final void showDialog(BaseScreen dialog) {
        activeDialog = dialog;
        activeDialog.g();
    }

    public final void raycast(Ray ray, RayHit hit) {
        FixedMath.a(scratchA, ray.a, ray.b);
        hit.a = CollisionTree.raycast(ray.a, scratchA, 0, hit.c);
        if (hit.a != -65536) {
            FixedMath.a(hit.b, ray.b, hit.a);
            FixedMath.a(hit.b, ray.a);
            hit.e = terrain;
        }
    }

    public final void raycast(Ray ray, HopEntity entity, RayHit hit) {
        FixedMath.a(scratchA, ray.a, ray.b);
        // The ray is offset by the entity's own height so the hit is measured from its base.
        int offset = -entity.K.a.c;
        hit.a = CollisionTree.raycast(ray.a, scratchA, offset, hit.c);
        if (hit.a != -65536) {
            FixedMath.a(hit.b, ray.b, hit.a);
            FixedMath.a(hit.b, ray.a);
            hit.e = terrain;
        }
    }

    private void setWindRange(int baseX, int baseY, int rangeX, int rangeY) {
        windBaseX = baseX;
        windBaseY = baseY;
        windRangeX = rangeX;
        windRangeY = rangeY;
        windStep = 0;
    }

    private void setGustRange(int baseX, int baseY, int rangeX, int rangeY) {
        gustBaseX = baseX;
        gustBaseY = baseY;
        gustRangeX = rangeX;
        gustRangeY = rangeY;
    }

    private void randomizeWind() {
        // 411774 is 2*pi in 16.16 fixed point
        int phaseX = FixedMath.a(FixedMath.b(411774, windRangeY), windStep) % 411774;
        // The random term draws from aimRandom, so wind stays identical across seeded online
        // peers. The phase steps by 2π/windRangeY per call, because windStep advances by 65536
        // (1.0) each time. With windRangeY at FixedMath.c(20), the drift cycle repeats every 20
        // calls.
        windDriftX = windBaseX + FixedMath.a(FixedMath.h(phaseX), windBaseY) + FixedMath.a(aimRandom.nextInt() % 131072 - 65536, windRangeX);
        // Only the magnitude is kept, so the displayed wind speed is never negative.
        windDriftX = Math.abs(windDriftX);
        int phaseY = FixedMath.a(FixedMath.b(411774, gustRangeY), windStep) % 411774;
        windDriftY = gustBaseX + FixedMath.a(FixedMath.h(phaseY), gustBaseY) + FixedMath.a(aimRandom.nextInt() % 131072 - 65536, gustRangeX);
        windStep += 65536;
        applyWind(FixedMath.b(windDriftY), FixedMath.b(windDriftX));
    }

    private void applyWind(int direction, int speed) {
        windSpeed = speed;
        if (lightWind) {
            windSpeed /= 2;
        }
        // direction is brought into 0..359 before it is stored as heading. The HUD arrow assumes
        // heading stays in that range.
        while (direction < 0) {
            direction += 360;
        }
        while (direction >= 360) {
            direction -= 360;
        }
        heading = direction;
        Vec3 wind = new Vec3(0, FixedMath.c(speed), 0);
        FixedMath.c(scratchQuat, FixedMath.f(FixedMath.c(360 - direction)));
        FixedMath.a(wind, scratchQuat);
        world.c(wind);
    }

    public final boolean isLoaded() {
        return world != null;
    }

    /**
     * Unknown level names return without queueing anything. The paths here must match the ones
     * applyLevelAssets gives the model.
     */
    public static void loadLevelAssets(String level, boolean small) throws IOException {
        String texture;
        if (level.equals("lawn")) {
            LawnDarts.showDialogQueued(small ? "/levels/lawn_nofence_small" : "/levels/lawn_nofence", false);
            texture = "/textures/level1";
        } else if (level.equals("forest")) {
            LawnDarts.showDialogQueued(small ? "/levels/forest_small" : "/levels/forest", false);
            texture = "/textures/level2";
        } else if (level.equals("ocean")) {
            LawnDarts.showDialogQueued(small ? "/levels/ocean_small" : "/levels/ocean", false);
            texture = "/textures/level3";
        } else {
            if (!level.equals("moon")) {
                return;
            }
            LawnDarts.showDialogQueued(small ? "/levels/moon_small" : "/levels/moon", false);
            texture = "/textures/level4";
        }
        LawnDarts.playSoundQueued(texture);
    }

    public static void applyLevelAssets(String level, boolean small, FigureSprite model) {
        String texture;
        if (level.equals("lawn")) {
            model.b(small ? "/levels/lawn_nofence_small" : "/levels/lawn_nofence");
            texture = "/textures/level1";
        } else if (level.equals("forest")) {
            model.b(small ? "/levels/forest_small" : "/levels/forest");
            texture = "/textures/level2";
        } else if (level.equals("ocean")) {
            model.b(small ? "/levels/ocean_small" : "/levels/ocean");
            texture = "/textures/level3";
        } else {
            if (!level.equals("moon")) {
                return;
            }
            model.b(small ? "/levels/moon_small" : "/levels/moon");
            texture = "/textures/level4";
        }
        model.a(texture);
        model.b(false);
    }

    public final void closeSession() {
        if (netSession != null) {
            netSession.d();
            netSession = null;
        }
    }

    public final void abortOnlineGame() {
        LawnDarts.instance.game.f = 8;
        host.a(LawnDarts.instance.game);
    }

    public final void onMotion(DragEvent dragEvent) {
        TurnController curPlayer;
        if (gameType == 3)
            curPlayer = players[currentPlayer];
        else if (players[humanPlayer] != null)
            curPlayer = players[humanPlayer];
        else return;
        if (curPlayer != null) {
            if (curPlayer.phase == 5) {
                int gyroX = -dragEvent.b.a;
                if (FixedMath.d(gyroX) > FixedMath.a(100)) {
					// Heading is in 16.16 degrees, so wrapping uses 360 * 0x10000. The drag value
					// is doubled for sensitivity and ignored below the FixedMath.a(100) dead zone.
					int diff = curPlayer.heading + (2 * gyroX);
					if (diff < 0) {
						diff += 360 * 0x10000;
					} else if (diff > 360 * 0x10000) {
						diff -= 360 * 0x10000;
					}
					// The heading is written under the player's lock.
					synchronized (curPlayer.lock) {
						curPlayer.setHeading(diff);
					}
				}
			} else if (curPlayer.phase == 7) {
				int cutVelocity = FixedMath.e(FixedMath.d(FixedMath.a(dragEvent.d.a, dragEvent.d.a)) + FixedMath.d(FixedMath.a(dragEvent.d.b, dragEvent.d.b)));
				// A run of readings at or above the threshold is counted and its peak kept. The
				// throw is flagged once the run passes game.ag, or when it ends after more than
				// game.ah readings. Otherwise the run resets.
				if (1000 * cutVelocity >= FixedMath.c(LawnDarts.instance.game.af)) {
					if (cutVelocity > curPlayer.K) {
						curPlayer.K = cutVelocity;
					}
					curPlayer.J++;
					if (curPlayer.J > LawnDarts.instance.game.ag) {
						LawnDarts.instance.audio.a((Component)null);
						curPlayer.I = true;
						return;
					}
				} else {
					if (curPlayer.J > LawnDarts.instance.game.ah) {
						LawnDarts.instance.audio.a((Component)null);
						curPlayer.I = true;
						return;
					}
					curPlayer.J = 0;
					curPlayer.K = 0;
				}
			}
        }
    }
}
