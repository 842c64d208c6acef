/*
 * Runs a two-player dart-throwing match on a 240 by 320 screen. It builds a 3D level with two
 * player controllers, drives a turn state machine from onKey, which receives elapsed time, and
 * paints the scene, wind vane, scores and dialogs in draw. prepareMatch or prepareOnlineMatch
 * stores the setup and onEnter builds the level from it. After that each onKey applies any pending
 * nextState through advanceState, then runs that state's timers, while draw repaints only what
 * needsRedraw and hudDirty request. A round repeats states 4 to 7 once per throw, then states 9,
 * 10 and 8 collect and score the darts, followed by state 11 or the closing states 12 to 15. Both
 * peers of an online game seed aimRandom with one shared value, so the coin toss, wind and
 * earned-dart rolls agree, and the host's round tallies are sent to the guest.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Owns the whole match. It is the Component the canvas draws and sends input to, and buildLevel
 * registers it as the world's collisionHandler.
 */
public final class DartGameScreen extends Component implements Listener {

	/**
	 * True between onEnter and onExit. While it is false, draw shows the please-wait screen
	 * instead of the game.
	 */
	public boolean active = false;

	/**
	 * Counts elapsed time in state 0. The value -1 marks that the 500 ms wait has already
	 * requested state 1, so the request is made only once.
	 */
	public int idleTimer = 0;
	/**
	 * 0 stops the world from stepping, 1 steps it for one tick and then drops back to 0, and 2
	 * keeps it stepping. After a stepped tick, onKey resets it to 0 unless state2 is 5, 6, 13 or
	 * 15.
	 */
	public int phase = 2;
	/**
	 * Current turn state. Only advanceState (copying nextState) and resetState write it, so other
	 * code requests a change through nextState.
	 */
	public int state2 = 0;
	/**
	 * Requested state. advanceState applies it, together with its entry actions, at the start of
	 * the next onKey.
	 */
	public int nextState = 0;
	/**
	 * Milliseconds spent in states 7 and 11 to 15. It is cleared on entering 5, 11, 12, 13, 14 and
	 * 15. State 7 relies on the clear done at 5, because states 5 and 6 do not add to it.
	 */
	public int stateTimer = 0;
    
    /**
     * Requests a full 3D repaint in draw. onKey sets it on each stepped tick and draw clears it
     * after rendering.
     */
    public boolean needsRedraw = true;
    /**
     * draw reads it as a bit mask, so 3 would paint both insets. Any nonzero value also keeps the
     * world stepping in onKey while phase is 0.
     */
    public int scoringSide = 0; // 1 = left, 2 = right

	/**
	 * Shared renderer taken from LawnDarts.instance. buildLevel points its renderer field at the
	 * new world, so engine.renderer below refers to that world.
	 */
	public Scene engine = null;
	/**
	 * Null before buildLevel and again after resetState. While it is null, onKey ignores ticks and
	 * isLoaded reports false.
	 */
	public SceneGraph world = null;
    public Camera camera = null;
	/**
	 * The level's directional light. draw and the closing states temporarily turn it to
	 * INSET_LIGHT_DIRECTION.
	 */
	public LightNode sky = null;
	/**
	 * Counts down from 1500 ms in state 6 and drives how far the camera has risen.
	 */
	public int riseTimer = 0;
	/**
	 * Seeded together with scatterRandom from one value in state 2. The coin toss, wind and
	 * earned-dart rolls all draw from it, so peers stay in step only while both make the same
	 * calls in the same order.
	 */
	public Random aimRandom = new Random();
	public Random scatterRandom = new Random();
	/**
	 * Modes 0 and 1 score by ring distance from the target, and modes 2 and 3 score darts nearer
	 * than every opposing dart. Modes 0 and 2 also roll earned darts after each round.
	 */
	public int gameMode = 0;
    /**
     * Base point of the throwing view for the current level. viewFromThrowOrigin places the camera
     * eye here.
     */
    public Vec3 throwOrigin = new Vec3();
    /**
     * groundColor fills each inset box before its render. skyColor fills the area below the
     * backdrop.
     */
    public int groundColor = 0;
    public int skyColor = 0;
    /**
     * Backdrop offsets computed in applyAim. scrollX comes from the camera's yaw wrapped by 256,
     * and scrollY from how far the camera looks down.
     */
    public int scrollX = 0;
    public int scrollY = 0;
    
    public Image backdrop = null;
	/**
	 * Static, massless holder of the level model. Both raycast overloads report it as the body
	 * that was hit.
	 */
	public HopEntity terrain = null;
	/**
	 * Scoring centre. distanceFromTarget compares only its x and y.
	 */
	public Vec3 targetPoint = new Vec3();
	
	/**
	 * Last value returned by Dart.updateState for a landing dart. Entering state 7 maps values 1
	 * to 4 onto which inset shows, which head animation plays and which sound plays.
	 */
	public int scoreResult = 0;
	
	/**
	 * Index 0 is drawn red and index 1 blue in the HUD, dialogs and insets. Both entries are null
	 * outside a built level.
	 */
	public TurnController players[] = new TurnController[2];
	/**
	 * currentPlayer throws this turn and otherPlayer waits. Entering state 4 swaps them except
	 * when roundCount is 0, and state 8 reassigns them for the closing scenes.
	 */
	public int currentPlayer = 0;
	public int otherPlayer = 0;
	/**
	 * Index of the local player, which is 1 only for gameType 5. opponentIndex is always the other
	 * index.
	 */
	public int humanPlayer = 0;
	public int opponentIndex = 0;
	/**
	 * Set by closing states 13 and 15. It blacks out the backdrop and holds the camera at
	 * showClosingView.
	 */
	public boolean roundOver = false;
	/**
	 * Throws so far in the round. It is incremented on entering state 5 and cleared in state 8.
	 */
	public int roundCount = 0;
	/**
	 * Countdown used by state 9 (1500 ms before the dialog closes) and by state 10 (500 ms between
	 * scored darts).
	 */
	public int delayTimer = 0; 
	/**
	 * Counts how many round-over dialogs have been shown. While it is 0, modes 2 and 3 allow 7
	 * throws per round instead of 6.
	 */
	public int bonusRounds = 0;
	
	/**
	 * Temporaries shared by placeOnGround, draw, onKey, the camera helpers and raycast. A caller
	 * cannot expect their contents to survive a call to another of these.
	 */
	public Vec3 scratchA = new Vec3();
	public Vec3 scratchB = new Vec3();
	public Vec3 scratchC = new Vec3();
	public Matrix3 scratchMatrix = new Matrix3();
	public Vec3 scratchVec = new Vec3();
	/**
	 * Last value returned by a flying dart's getDisplayPosition. It is kept across ticks for
	 * followDart and riseAboveDart.
	 */
	public Vec3 aimDir = new Vec3();
	
	/**
	 * Vectors shorter than this are treated as zero length when normalizing, and the normalizing
	 * call leaves them unchanged.
	 */
	public static final int NEAR_ZERO_LENGTH = FixedMath.decimalWeight(10);
	/**
	 * Ring radii for modes 0 and 1: a dart inside GAME_SCORE_CLOSE scores 2, and one inside
	 * GAME_SCORE_FAR scores 1.
	 */
	public static final int GAME_SCORE_FAR = FixedMath.decimalWeight(300);
	public static final int GAME_SCORE_CLOSE = FixedMath.decimalWeight(150);
	/**
	 * Light direction used while the scoring insets render and during the closing scenes.
	 */
	public static final Vec3 INSET_LIGHT_DIRECTION = new Vec3(-65536, -65536, 65536);
	
	/**
	 * Wind direction in whole degrees from 0 to 359, set by applyWind. draw compares it with the
	 * player's facing to choose the vane frame.
	 */
	public int heading = 0;
	/**
	 * Wind speed shown on the HUD in mph. draw watches it for changes so the HUD is repainted when
	 * it moves.
	 */
	public int windSpeed = 0;
	public int windDriftX = 0;
	public int windDriftY = 0;
	/**
	 * Grows by 1.0 on each randomizeWind call and sets the position on both sine cycles.
	 * setWindRange rewinds it to 0.
	 */
	public int windStep = 0;
	/**
	 * Speed terms for randomizeWind, in order: base, sine amplitude, random scale, and cycle
	 * length in calls.
	 */
	public int windBaseX = 0;
	public int windBaseY = 0;
	public int windRangeX = 0;
	public int windRangeY = 0;
	/**
	 * Direction terms for randomizeWind, laid out like the speed terms: base, sine amplitude,
	 * random scale, cycle length.
	 */
	public int gustBaseX = 0;
	public int gustBaseY = 0;
	public int gustRangeX = 0;
	public int gustRangeY = 0;
	public boolean lightWind = false;
	
	/**
	 * Requests a HUD repaint. It is set after scores change, the vane changes, a dialog is drawn
	 * or the bonus view paints, because each of these overdraws or alters the HUD.
	 */
	public boolean hudDirty = true;
	public Image hudImage = null;
	/**
	 * Vane sprite cut into square frames of arrowSize pixels. draw selects one of 4 frames and one
	 * quarter-turn transform.
	 */
	public Sprite windArrow = null;
	public int arrowSize = 0;
	public int arrowTransform = 0;
	public int arrowFrame = 0;
	public int lastWind = 0;
	
    /**
     * The dialog that onKey updates and that pointer presses reach. While paused, pauseDialog is
     * used instead and takes precedence.
     */
    public BaseScreen activeDialog = null;
	/**
	 * Rows 2 to 4 are left blank here. Entering state 1 fills them with either motion-control or
	 * key-control wording.
	 */
	public BaseScreen tutorialDialog = null;
	public BaseScreen tutorialDialogTwo = null;
	public BaseScreen tutorialDialogThree = null;
    /**
     * Rebuilt every time showTurnDialog runs. Dismissing it requests state 2.
     */
    public BaseScreen turnDialog = null;
	public BaseScreen tossDialog = null;
    public BaseScreen yourThrowDialog = null;
    public BaseScreen opponentThrowDialog = null;
    public BaseScreen scoreDialogOne = null;
	public BaseScreen scoreDialogTwo = null;
    public BaseScreen roundOverDialog = null;
    public BaseScreen pauseDialog = null;
    public boolean paused = false;
    /**
     * Path of the level's music. The level builder sets it, and onExit and resetState stop it.
     */
    public String currentMusic;

    /**
     * Setup stored by prepareMatch or prepareOnlineMatch. onEnter builds the level from these once
     * and then clears themeName.
     */
    public String spriteOne, spriteTwo, themeName;
	/**
	 * Values tested here: 3 sends input and HUD readings to whichever player is current, 13 writes
	 * the seed and round tallies to netSession, 5 reads them, and 0 enables tournament difficulty.
	 */
	public int gameType = 0;
    /**
     * Socket for the seed and score exchange. It is null for local matches and after closeSession.
     */
    public SocketThread netSession = null;
	/**
	 * Drawn and advanced in place of the world whenever the acting player is in phase 3.
	 */
	public DiskScene bonusView;

    /**
     * Loads shared assets, sets Dart.restRotation to a 180 degree turn about Y, clears the match
     * state and builds the fixed dialogs. The level itself is not built until onEnter.
     */
    public DartGameScreen(GameCanvas canvas) {
        super(canvas);
        engine = LawnDarts.instance.renderer;
        loadAssets();
        FixedMath.rotationY(Dart.restRotation, FixedMath.toRadians(FixedMath.fromInt(180)));
        resetState();
        // These dialogs keep their rows for the screen's whole lifetime. The turn, toss and score
        // dialogs are filled in when they are shown.
        tutorialDialog = new BaseScreen(this);
        tutorialDialog.setCapacity(5);
        tutorialDialog.addItem("How to play:", false);
        tutorialDialog.addItem("Select your dart", false);
        tutorialDialog.addItem("", false);
        tutorialDialog.addItem("", false);
        tutorialDialog.addItem("", false);
        tutorialDialog.setCyclic(true);
		tutorialDialogTwo = new BaseScreen(this);
		tutorialDialogTwo.setCapacity(5);
		tutorialDialogTwo.addItem("Aim for the", false);
		tutorialDialogTwo.addItem("ringed targets", false);
		tutorialDialogTwo.addItem("outer ring = +1", false);
		tutorialDialogTwo.addItem("inner ring = +2", false);
        tutorialDialogTwo.addItem("First to 21 wins!", false);
		tutorialDialogTwo.setCyclic(false);
		tutorialDialogThree = new BaseScreen(this);
		tutorialDialogThree.setCapacity(5);
		tutorialDialogThree.addItem("Aim for the", false);
		tutorialDialogThree.addItem("crown dart", false);
		tutorialDialogThree.addItem("Only the closest", false);
		tutorialDialogThree.addItem("darts score", false);
		tutorialDialogThree.addItem("First to 21 wins!", false);
		tutorialDialogThree.setCyclic(false);
        yourThrowDialog = new BaseScreen(this);
        yourThrowDialog.setCapacity(2);
        yourThrowDialog.addItem("Your throw", false);
        yourThrowDialog.addItem("Throw dart", true);
        yourThrowDialog.setCyclic(true);
        opponentThrowDialog = new BaseScreen(this);
        opponentThrowDialog.setCapacity(2);
        opponentThrowDialog.addItem("Opponents throw", false);
        opponentThrowDialog.addItem("Please wait", false);
        opponentThrowDialog.setCyclic(true);
        scoreDialogOne = new BaseScreen(this);
        scoreDialogTwo = new BaseScreen(this);
        roundOverDialog = new BaseScreen(this);
        roundOverDialog.setCapacity(2);
        roundOverDialog.addItem("Round over", false);
        roundOverDialog.addItem("Collect your darts", false);
        roundOverDialog.setCyclic(true);
        pauseDialog = new BaseScreen(this);
        pauseDialog.setCapacity(4);
        pauseDialog.addItem("Game Paused", false);
        pauseDialog.addItem("Exit to Menu?", false);
        pauseDialog.addItem("Yes", true);
        pauseDialog.addItem("No", true);
        pauseDialog.setCyclic(true);
        pauseDialog.resume();
    }

    public final void reset() {
        resetState();
    }
	
    /**
     * Preloads the dart and disk models, the ring target and the applause and boo sounds. Any
     * Throwable is swallowed, so a missing asset does not stop construction.
     */
    private static void loadAssets() {
		try {
			Dart.loadAssets();
			DiskScene.preload();
			LawnDarts.showDialog("/models/twoRings", false);
			LawnDarts.showText("/sounds/applause", "/sounds/applause.wav", "audio/x-wav");
			LawnDarts.showText("/sounds/boo", "/sounds/boo.wav", "audio/x-wav");
		} catch (Throwable e) {}
    }

    /**
     * Music is passed to stopSound before currentMusic is cleared. Scene objects are released
     * before the queues are flushed.
     */
    public final void resetState() {
        // phase 1 lets the first tick after a rebuild step the world exactly once.
        phase = 1;
        state2 = 0;
        nextState = 0;
        idleTimer = 0;
        roundOver = false;
        bonusRounds = 0;
        needsRedraw = true;
        scoringSide = 0;
        riseTimer = 0;
        terrain = null;

        // Each scene object is detached and then nulled, so a second resetState finds nothing left
        // to detach.
        if (players[0] != null) {
            players[0].detach();
            players[0] = null;
        }
        if (players[1] != null) {
            players[1].detach();
            players[1] = null;
        }
        if (sky != null) {
            sky.detach();
            sky = null;
        }
        roundCount = 0;
        delayTimer = 0;
        activeDialog = null;
		if (bonusView != null) {
			bonusView.dispose();
			bonusView = null;
		}
        if (world != null) {
            world.detach();
            world = null;
        }
        LawnDarts.flushQueues();
        LawnDarts.stopSound(currentMusic);
        currentMusic = null;
    }

    /**
     * Stores a local match setup. Any open online session is closed first, player 0 is made the
     * local player, and onEnter builds the level.
     */
    public final void prepareMatch(int gameType, int gameMode, String spriteOne, String spriteTwo, String themeName) {
		closeSession();
        this.gameType = gameType;
        this.gameMode = gameMode;
        this.humanPlayer = 0;
        this.opponentIndex = 1;
        this.spriteOne = spriteOne;
        this.spriteTwo = spriteTwo;
        this.themeName = themeName;
    }

    /**
     * Same as prepareMatch but for a networked game. gameType 5 puts the local player at index 1,
     * and the socket is kept for the seed and score exchange.
     */
    public final void prepareOnlineMatch(int gameType, int gameMode, String spriteOne, String spriteTwo, String themeName, SocketThread socket) {
		closeSession();
        this.gameType = gameType;
        this.gameMode = gameMode;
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

    /**
     * Rebuilds everything for one match: a fresh world with its physics settings, the camera, both
     * players, the named level, then tournament difficulty and the first wind.
     */
    private void buildLevel(String avatarOne, String avatarTwo, String level) {
        resetState();
        world = new SceneGraph(engine);
        // buildMoon later replaces this gravity with a weaker one.
        world.setGravity(new Vec3(0, 0, FixedMath.decimalWeight(-2500)));
        world.damping = 0;
        world.setMaxSteps(7);
        world.restThreshold = 256;
        world.shift = 4;
        world.stepMillis = 50;
        // The world sends its collision queries back to this screen.
        world.collisionHandler = this;
        // From here on engine.renderer is the new world, and every addChild below relies on that.
        engine.renderer = world;

        // The tolerance is set before the level's collision tree is loaded and used by placeOnGround.
        CollisionTree.setTolerance(128);

        world.restTicks = 5;
        camera = new Camera(engine);
        // focusCamera runs before the camera is added and gives it the default full-screen
        // viewport.
        focusCamera();
        world.addChild(camera);

        // Avatar model load failures are ignored, and the controllers are still created.
        try {
            TurnController.loadAvatarModels(avatarOne, true);
            TurnController.loadAvatarModels(avatarTwo, true);
        } catch (IOException ignored) {}

        players[0] = new TurnController(engine);
        players[0].setAvatar(avatarOne);
        players[0].playerIndex = 0;
        engine.renderer.addChild(players[0]);
        players[1] = new TurnController(engine);
        players[1].setAvatar(avatarTwo);
        players[1].playerIndex = 1;
        engine.renderer.addChild(players[1]);
        // If a level builder throws partway through, whatever it had already added stays in the
        // world.
        try {
            loadLevel(level);
        } catch (Exception ignored) {}
        // index runs from tournamentLevel + 1, giving aimScatter = (23 - index)², for example 484 at index 1 and 144 at
        // index 11. It is set after loadLevel, replacing the players[1].aimScatter each level builder assigns.
        if (this.gameType == 0 && LawnDarts.instance.menuScreen.tournamentActive) {
            int index = LawnDarts.instance.menuScreen.tournamentLevel + 1;
            players[1].aimScatter = FixedMath.decimalWeight((23 - index) * (23 - index));
            if (index <= 10) {
                players[1].tacticMode = 0;
            } else {
                players[1].tacticMode = 1;
            }
        }
        // randomizeWind must run after loadLevel, because the builder's setWindRange and
        // setGustRange supply its ranges and reset windStep.
        randomizeWind();
        System.gc();

        try {
            Thread.sleep(100);
        } catch (Exception ignored) {}
    }

    /**
     * Dispatches on the level name. An unknown name builds nothing, leaving only the camera and
     * the players.
     */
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

    /**
     * Drops node straight down onto the collision tree at x, y, raises it by zOffset, and
     * optionally tilts it to match the ground normal. A ray that misses leaves node where it was.
     */
    private void placeOnGround(int x, int y, int zOffset, SceneNode node, boolean alignToSlope) {
        Vec3 origin = scratchA;
        Vec3 destination = scratchB;
        Vec3 groundNormal = scratchC;
        origin.x = x;
        origin.y = y;
        // The probe runs from z 4.0 down to z -4.0 (262144 is 4.0 in 16.16), a span of 8.0.
        origin.z = 262144;
        destination.x = x;
        destination.y = y;
        destination.z = -262144;

        int hitFraction = CollisionTree.raycast(origin, destination, 0, groundNormal);
        // -65536, which is -1.0, is the value raycast returns for a miss.
        if (hitFraction != -65536) {
            // The hit height is the start height minus the fraction times the 8.0 span. For
            // example, a fraction of 0x8000 (0.5) gives 4.0 - 4.0 = 0, plus zOffset.
            destination.z = origin.z - hitFraction * 8 + zOffset;
            // The position is set before scratchA and scratchB are reused as axes below, which
            // overwrites destination.
            node.setPosition(destination);
            if (alignToSlope) {
                // For a nearly vertical normal the cross product with UNIT_Z would vanish, so
                // fixed X and Y axes are used instead.
                if (FixedMath.distance(groundNormal, FixedMath.UNIT_Z) < NEAR_ZERO_LENGTH) {
                    scratchA.set(0, 65536, 0);
                    scratchB.set(65536, 0, 0);
                } else {
                    // B lies along UNIT_Z cross the normal and A along the normal cross B. This
                    // gives the rows B, A and normal, with the normal as the third row.
                    FixedMath.crossOf(scratchB, FixedMath.UNIT_Z, groundNormal);
                    FixedMath.normalizeIfLongerInPlace(scratchB, NEAR_ZERO_LENGTH);
                    FixedMath.crossOf(scratchA, groundNormal, scratchB);
                }
                FixedMath.setRows(scratchMatrix, scratchB, scratchA, groundNormal);
                node.setRotation(scratchMatrix);
            }
        }
    }

    /**
     * Builds the lawn level: backdrop, light, static terrain with its collision tree, the target
     * or target point, scenery, wind ranges, player facing, opponent scatter and music.
     */
    private void buildLawn() throws Exception {
        FigureSprite model;
        FigureSprite target;
        SpriteEntity sprite;

        throwOrigin.set(0, FixedMath.decimalWeight(800), FixedMath.decimalWeight(300));
        skyColor = 7650104;
        backdrop = Image.createImage(ImagePaths.level1Path);
        groundColor = 5275872;
        // loadLevelAssets queues the level model and texture paths before applyLevelAssets loads
        // the figure into the terrain model.
        loadLevelAssets("lawn", false);
		LawnDarts.showDialogQueued("/models/deadTree", false);
		LawnDarts.playSoundQueued("/textures/level1");
        LawnDarts.drawSpriteQueued("/sprites/pansy1", 4, 4, 10, 1, "/textures/level1", 256, 256);
		LawnDarts.drawSpriteQueued("/sprites/pansy2", 4, 4, 11, 1, "/textures/level1", 256, 256);

        engine.renderer.setAmbientLight(0x7F7F7F);
        sky = new LightNode(engine);
        sky.updateLightDirection(new Vec3(65536, -65536, -65536));
        sky.setLightColor(0xFFFFFF);
        engine.renderer.addChild(sky);
        terrain = new HopEntity(engine);
        terrain.freeze();
        terrain.setMass(0);
        model = new FigureSprite(engine);
        applyLevelAssets("lawn", false, model);
        model.layer = 1;
        model.layer2 = 0;
        terrain.addChild(model);
        InputStream stream = getClass().getResourceAsStream("/levels/lawn.clt");
        // placeOnGround raycasts against CollisionTree, so these nodes must be installed before
        // any object is placed on the ground.
        CollisionTree.setNodes(CollisionTree.load(stream));
        stream.close();
        engine.renderer.addChild(terrain);

        // Modes 0 and 1 get a physical ring target, and its placed position becomes targetPoint.
        // Modes 2 and 3 score against a fixed point at height 0.
        if (gameMode == 0 || gameMode == 1) {
            target = new FigureSprite(engine);
            target.loadFigure("/models/twoRings");
            target.setLit(true);
            // The target is placed without slope alignment and then tilted 3 degrees about X.
            placeOnGround(0, FixedMath.decimalWeight(-1500), FixedMath.decimalWeight(45), target, false);
            FixedMath.rotationX(scratchMatrix, FixedMath.toRadians(FixedMath.fromInt(-3)));
            target.setRotation(scratchMatrix);
            target.layer = 1;
            target.depth = FixedMath.decimalWeight(200);
            // targetPoint copies the position after ground placement, so scoring measures from
            // where the target actually sits.
            targetPoint.copyFrom(target.position);
            engine.renderer.addChild(target);
        } else {
            targetPoint.set(0, FixedMath.decimalWeight(-1500), 0);
        }

        model = new FigureSprite(engine);
        model.loadFigure("/models/deadTree");
        model.setTexture("/textures/level1");
        model.setLit(true);
        placeOnGround(FixedMath.decimalWeight(1050), FixedMath.decimalWeight(-2000), FixedMath.decimalWeight(-20), model, false);
        model.layer = 1;
        model.depth = FixedMath.decimalWeight(200);
        engine.renderer.addChild(model);

        sprite = new SpriteEntity(engine);
        sprite.placeSprite(FixedMath.decimalWeight(200), FixedMath.decimalWeight(200), true, "/sprites/pansy1");
        sprite.setMirrored(true);
        sprite.layer = 1;
        placeOnGround(FixedMath.decimalWeight(-750), FixedMath.decimalWeight(-1500), FixedMath.decimalWeight(80), sprite, false);
        engine.renderer.addChild(sprite);

        sprite = new SpriteEntity(engine);
        sprite.placeSprite(FixedMath.decimalWeight(200), FixedMath.decimalWeight(200), true, "/sprites/pansy2");
        sprite.setMirrored(true);
        sprite.layer = 1;
        placeOnGround(FixedMath.decimalWeight(500), FixedMath.decimalWeight(-800), FixedMath.decimalWeight(60), sprite, false);
        engine.renderer.addChild(sprite);

        // Lawn wind: speed 3 with sine amplitude 3 over a 20-call cycle, random scale 2. Direction
        // 120 with amplitude 140 over a 30-call cycle, random scale 10.
        setWindRange(FixedMath.fromInt(3), FixedMath.fromInt(3), FixedMath.fromInt(2), FixedMath.fromInt(20));
        setGustRange(FixedMath.fromInt(120), FixedMath.fromInt(140), FixedMath.fromInt(10), FixedMath.fromInt(30));
        int heading = FixedMath.fromInt(180);
        players[0].setHeading(heading);
        players[1].setHeading(heading);
        // Opponent aim scatter for this level. In tournaments, buildLevel overwrites it after
        // loadLevel returns.
        players[1].aimScatter = FixedMath.decimalWeight(500);
        // The darts' render queue is set with every level, 2 on the moon and 1 elsewhere.
        Dart.renderQueue = 1;

        currentMusic = "/sounds/relaxed.mid";
        LawnDarts.showTextQueued(currentMusic, currentMusic, "audio/midi");
    }

    /**
     * Builds the forest level the same way as buildLawn, except that the target and the mushrooms
     * are aligned to the slope and the wind ranges differ.
     */
    private void buildForest() throws Exception {
        FigureSprite model;
        FigureSprite target;
        SpriteEntity sprite;

        throwOrigin.set(0, FixedMath.decimalWeight(800), FixedMath.decimalWeight(300));
        skyColor = 11303961;
        backdrop = Image.createImage(ImagePaths.level2Path);
        groundColor = 7776040;
        loadLevelAssets("forest", false);
        LawnDarts.drawSpriteQueued("/sprites/shroom1", 4, 4, 10, 1, "/textures/level2", 256, 256);
        LawnDarts.drawSpriteQueued("/sprites/shroom2", 4, 4, 11, 1, "/textures/level2", 256, 256);

        engine.renderer.setAmbientLight(0x7F7F7F);
        sky = new LightNode(engine);
        sky.updateLightDirection(new Vec3(65536, -65536, -65536));
        sky.setLightColor(0xFFFFFF);
        engine.renderer.addChild(sky);
        terrain = new HopEntity(engine);
        terrain.freeze();
        terrain.setMass(0);
        model = new FigureSprite(engine);
        applyLevelAssets("forest", false, model);
        model.layer = 1;
        model.layer2 = 0;
        terrain.addChild(model);
        InputStream stream = getClass().getResourceAsStream("/levels/forest.clt");
        CollisionTree.setNodes(CollisionTree.load(stream));
        stream.close();
        engine.renderer.addChild(terrain);

        if (gameMode == 0 || gameMode == 1) {
            target = new FigureSprite(engine);
            target.loadFigure("/models/twoRings");
            target.setLit(true);
            // Slope alignment is on, so the target takes the ground normal's orientation and keeps
            // it.
            placeOnGround(0, FixedMath.decimalWeight(-1400), FixedMath.decimalWeight(10), target, true);
            target.layer = 1;
            target.depth = FixedMath.decimalWeight(200);
            targetPoint.copyFrom(target.position);
            engine.renderer.addChild(target);
        } else {
            targetPoint.set(0, FixedMath.decimalWeight(-1400), 0);
        }

        sprite = new SpriteEntity(engine);
        sprite.placeSprite(FixedMath.decimalWeight(200), FixedMath.decimalWeight(200), true, "/sprites/shroom1");
        sprite.setMirrored(true);
        sprite.layer = 1;
        placeOnGround(FixedMath.decimalWeight(-500), FixedMath.decimalWeight(-1600), FixedMath.decimalWeight(50), sprite, true);
        engine.renderer.addChild(sprite);

        sprite = new SpriteEntity(engine);
        sprite.placeSprite(FixedMath.decimalWeight(200), FixedMath.decimalWeight(200), true, "/sprites/shroom2");
        sprite.setMirrored(true);
        sprite.layer = 1;
        placeOnGround(FixedMath.decimalWeight(400), FixedMath.decimalWeight(-700), FixedMath.decimalWeight(60), sprite, true);
        engine.renderer.addChild(sprite);

        // Forest wind: speed 5 with amplitude 4 over a 15-call cycle, random scale 3. Direction
        // 270 with amplitude 140 over a 20-call cycle, random scale 40.
        setWindRange(FixedMath.fromInt(5), FixedMath.fromInt(4), FixedMath.fromInt(3), FixedMath.fromInt(15));
        setGustRange(FixedMath.fromInt(270), FixedMath.fromInt(140), FixedMath.fromInt(40), FixedMath.fromInt(20));
        int heading = FixedMath.fromInt(180);
        players[0].setHeading(heading);
        players[1].setHeading(heading);
        players[1].aimScatter = FixedMath.decimalWeight(400);
        Dart.renderQueue = 1;

        currentMusic = "/sounds/minor.mid";
        LawnDarts.showTextQueued(currentMusic, currentMusic, "audio/midi");
    }

    /**
     * Builds the ocean level, which has no scenery sprites and places the throw origin further
     * back, at y 900.
     */
    private void buildOcean() throws Exception {
        FigureSprite model;
        FigureSprite target;

        throwOrigin.set(0, FixedMath.decimalWeight(900), FixedMath.decimalWeight(300));
        skyColor = 3757720;
        backdrop = Image.createImage(ImagePaths.level3Path);
        groundColor = 3959284;
        loadLevelAssets("ocean", false);
        engine.renderer.setAmbientLight(0x7F7F7F);
        sky = new LightNode(engine);
        sky.updateLightDirection(new Vec3(65536, -65536, -65536));
        sky.setLightColor(0xFFFFFF);
        engine.renderer.addChild(sky);

        terrain = new HopEntity(engine);
        terrain.freeze();
        terrain.setMass(0);
        model = new FigureSprite(engine);
        applyLevelAssets("ocean", false, model);
        model.layer = 1;
        model.layer2 = 0;
        terrain.addChild(model);
        InputStream stream = getClass().getResourceAsStream("/levels/ocean.clt");
        CollisionTree.setNodes(CollisionTree.load(stream));
        stream.close();
        engine.renderer.addChild(terrain);

        if (gameMode == 0 || gameMode == 1) {
            target = new FigureSprite(engine);
            target.loadFigure("/models/twoRings");
            target.setLit(true);
            placeOnGround(0, FixedMath.decimalWeight(-1400), FixedMath.decimalWeight(30), target, true);
            target.layer = 1;
            target.depth = FixedMath.decimalWeight(200);
            targetPoint.copyFrom(target.position);
            engine.renderer.addChild(target);
        } else {
            targetPoint.set(0, FixedMath.decimalWeight(-1400), 0);
        }

        // Ocean wind: speed 6 with amplitude 6 over a 30-call cycle, random scale 1. Direction 0
        // with amplitude 180 over a 15-call cycle, random scale 60.
        setWindRange(FixedMath.fromInt(6), FixedMath.fromInt(6), FixedMath.fromInt(1), FixedMath.fromInt(30));
        setGustRange(FixedMath.fromInt(0), FixedMath.fromInt(180), FixedMath.fromInt(60), FixedMath.fromInt(15));
        int heading = FixedMath.fromInt(180);
        players[0].setHeading(heading);
        players[1].setHeading(heading);
        players[1].aimScatter = FixedMath.decimalWeight(300);
        Dart.renderQueue = 1;

        currentMusic = "/sounds/relaxed.mid";
        LawnDarts.showTextQueued(currentMusic, currentMusic, "audio/midi");
    }

    /**
     * Builds the moon level: the farthest throw origin and target, a backdrop sprite on the root
     * node, weaker gravity and dart render queue 2.
     */
    private void buildMoon() throws Exception {
        FigureSprite model;
        FigureSprite target;
        SpriteEntity sprite;

        throwOrigin.set(0, FixedMath.decimalWeight(1900), FixedMath.decimalWeight(300));
        skyColor = 0x010101;
        backdrop = Image.createImage(ImagePaths.level4Path);
        groundColor = 0x010101;
        loadLevelAssets("moon", false);
        LawnDarts.drawSpriteQueued("/sprites/earth", 2, 2, 1, 1, "/textures/level4", 256, 256);

        engine.renderer.setAmbientLight(0x7F7F7F);
        sky = new LightNode(engine);
        sky.updateLightDirection(new Vec3(65536, -65536, -65536));
        sky.setLightColor(0xFFFFFF);
        engine.renderer.addChild(sky);

        terrain = new HopEntity(engine);
        terrain.freeze();
        terrain.setMass(0);
        model = new FigureSprite(engine);
        applyLevelAssets("moon", false, model);
        model.layer = 1;
        model.layer2 = 1;
        terrain.addChild(model);
        InputStream stream = getClass().getResourceAsStream("/levels/moon.clt");
        CollisionTree.setNodes(CollisionTree.load(stream));
        stream.close();
        engine.renderer.addChild(terrain);

        sprite = new SpriteEntity(engine);
        sprite.placeSprite(FixedMath.decimalWeight(500), FixedMath.decimalWeight(500), false, "/sprites/earth");
        sprite.layer = 1;
        sprite.layer2 = 0;
        sprite.setMirrored(true);
        // This sprite's position is set directly, without a ground raycast.
        sprite.setPositionXYZ(FixedMath.decimalWeight(0), FixedMath.decimalWeight(-2000), FixedMath.decimalWeight(100));
        // It is added to engine.renderer.root rather than through engine.renderer.addChild like
        // the other nodes.
        engine.renderer.root.addChild(sprite);

        if (gameMode == 0 || gameMode == 1) {
            target = new FigureSprite(engine);
            target.loadFigure("/models/twoRings");
            target.setLit(true);
            target.layer2 = 2;
            placeOnGround(0, FixedMath.decimalWeight(-2000), FixedMath.decimalWeight(20), target, true);
            // This rotation replaces the slope-aligned one that placeOnGround has just set.
            FixedMath.rotationX(scratchMatrix, FixedMath.toRadians(FixedMath.fromInt(-10)));
            target.setRotation(scratchMatrix);
            target.layer = 1;
            target.depth = FixedMath.decimalWeight(200);
            targetPoint.copyFrom(target.position);
            engine.renderer.addChild(target);
        } else {
            targetPoint.set(0, FixedMath.decimalWeight(-2000), 0);
        }

        // Moon wind: speed 2 with amplitude 2 over a 20-call cycle, random scale 1. Direction 180
        // with amplitude 180 over a 15-call cycle, random scale 90.
        setWindRange(FixedMath.fromInt(2), FixedMath.fromInt(2), FixedMath.fromInt(1), FixedMath.fromInt(20));
        setGustRange(FixedMath.fromInt(180), FixedMath.fromInt(180), FixedMath.fromInt(90), FixedMath.fromInt(15));
        int heading = FixedMath.fromInt(180);
        players[0].setHeading(heading);
        players[1].setHeading(heading);
        players[1].aimScatter = FixedMath.decimalWeight(200);
        // Replaces the -2500 gravity set in buildLevel.
        world.setGravity(new Vec3(0, 0, FixedMath.decimalWeight(-1000)));
        Dart.renderQueue = 2;

        currentMusic = "/sounds/minor.mid";
        LawnDarts.showTextQueued(currentMusic, currentMusic, "audio/midi");
    }

    /**
     * Paints one frame. The 3D view and backdrop are drawn only when needsRedraw is set and the
     * HUD only when hudDirty is set; the power marker, dart label, scoring insets and any dialog
     * are then layered on top.
     */
    public final void draw(Graphics g) {
        if (!active || world == null || engine.renderer.nodeCount == 0) {
            LawnDarts.instance.drawPleaseWait(g);
            return;
        }

		// While the acting player is in phase 3, the bonus view replaces the whole screen, and the
		// HUD is marked for repaint once it returns.
		if ((gameType == 3 && players[currentPlayer].phase == 3) || players[humanPlayer].phase == 3) {
			bonusView.paint(g);
			hudDirty = true;
			return;
		}

        if (needsRedraw) {
			if (roundOver) {
				// The closing scene uses a black background instead of the backdrop.
				g.setColor(0);
				g.fillRect(0, 0, 240, 320 - 93);
			} else if (backdrop != null) {
				// draw backdrop
				int offsetX = 0;
				// The 3D area is 240 by 227 pixels. The lower 93 rows belong to the HUD.
				int offsetY = 0;
				int bw = backdrop.getWidth();
				int bh = backdrop.getHeight();
				int scrollX = this.scrollX;
				int scrollY = -this.scrollY;
				g.setClip(0, 0, 240, 320 - 93);
				// Two copies of the backdrop tile it horizontally, the first at -scrollX and the
				// second one image width later. For a 256-pixel-wide image and scrollX 100 they
				// cover -100..155 and 156..411, clipped to 240.
				int secondX = -scrollX + bw;
				if (-scrollX < 240 && secondX >= 0) {
					// Anchor 20 is TOP|LEFT.
					g.drawImage(backdrop, offsetX + -scrollX, offsetY + scrollY, 20);
				}
				if (secondX < 240 && secondX + bw >= 0) {
					g.drawImage(backdrop, offsetX + secondX, offsetY + scrollY, 20);
				}
				// fill the area below the backdrop
				g.setColor(this.skyColor);
				// Rows below the backdrop, which scrollY can expose, are filled with skyColor down
				// to the HUD.
				g.fillRect(0, offsetY + scrollY + bh, 240, 320 - 93 - (offsetY + scrollY + bh));
				g.setClip(0, 0, 240, 320);
			}
			camera.layer = 1;
			engine.renderer.renderFrame(g, camera);
			needsRedraw = false;
		}

		// HUD/wind redraw
		int relHeading;
		// The vane shows the wind relative to the facing of the player whose input counts. Player
		// heading is in 16.16 degrees, so only its integer part is subtracted.
		if (gameType == 3) {
			relHeading = heading - FixedMath.integerPart(this.players[currentPlayer].heading);
		} else {
			relHeading = heading - FixedMath.integerPart(this.players[humanPlayer].heading);
		}
		// A negative difference is moved up by one full turn.
		if (relHeading < 0) relHeading += 360;
		int transform, frame;
		// The quadrant picks a quarter-turn transform, and the angle within it picks one of 4
		// frames about 23 degrees wide. For example, 200 gives TRANS_ROT180 with frame 20/23 = 0,
		// and 300 gives TRANS_ROT270 with frame 30/23 = 1.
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
		// The sprite is changed and the HUD redrawn only when the transform, the frame or the wind
		// speed differs from the last drawn values.
		if (this.arrowTransform != transform || this.arrowFrame != frame || this.lastWind != windSpeed) {
			this.arrowTransform = transform;
			this.arrowFrame = frame;
			this.windArrow.setTransform(this.arrowTransform);
			this.windArrow.setFrame(this.arrowFrame);
			this.lastWind = windSpeed;
			hudDirty = true;
		}

		// Power is shown only while the local player is throwing, or either player in gameType 3.
		// Consuming needsUpdate here makes the marker repaint once per change.
		boolean drawPower = false;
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
			// The HUD strip starts at y 227. This centres the arrowSize frame in a 49-pixel box
			// whose corner is at 11, 10.
			int arrowX = 11 + (49 - this.arrowSize)/2;
			int arrowY = 10 + (49 - this.arrowSize)/2;
			// MIDP rotates a sprite frame about its reference pixel, by default the top-left
			// corner, which pushes rotated frames left of or above that corner; these offsets move
			// them back. TRANS_ROT180 falls through into TRANS_ROT270, so it receives both shifts.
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
			// The wind speed is drawn as whole mph under the vane.
			LawnDarts.drawCenteredText(g, "" + this.lastWind + " mph", 9, 66, 52, 22);
			// Draw scores
			g.setColor(0xFFFFFF);
			g.setFont(LawnDarts.instance.fontBoldLarge);
			// Red's total goes on the left and blue's on the right.
			LawnDarts.drawCenteredText(g, "" + players[0].totalScore, 90, 35, 54, 30);
			LawnDarts.drawCenteredText(g, "" + players[1].totalScore, 172, 35, 54, 30);
			g.translate(0, -227);
		}

		if (drawPower) {
			g.translate(0, 227);
			// The bar background is restored from hudImage so the old marker disappears, because
			// the rest of the HUD is not repainted on this path.
			LawnDarts.drawClippedImage(g, this.hudImage, 72, 8, 72, 8, 160, 16);
			int bar;
			g.setColor(0xFFD600);
			// This maps power from MIN_POWER..MAX_POWER onto 0..153 pixels, then adds 3 so the
			// marker starts inside the bar at x 72.
			bar = ((players[currentPlayer].power - TurnController.MIN_POWER) * 153) / (TurnController.MAX_POWER - TurnController.MIN_POWER);
			bar = 3 + bar;
			g.translate(72 + bar, 8);
			// Draws a downward-pointing triangle 6 pixels wide and 15 tall at the power position.
			g.fillTriangle(-3, 0, 0, 15, 3, 0);
			g.translate(-(72 + bar), -8);
			g.translate(0, -227);
		}

		boolean isCamDart;
		if (gameType == 3) {
			// A held dart of type 3 gets an on-screen label while it is attached.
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
			// Each inset is 80 by 80. targetY is 320 - 80 - 93 - 5 = 142, the left box starts at x
			// 15 and the right box at 240 - 80 - 15 = 145.
			int targetWidth = Math.min(80, 106);
			int boxX;
			int targetHeight = targetWidth;
			int targetY = 320 - targetHeight - 93 - 5;
			int margin = 15;
			// The current light direction is saved in scratchB and restored after both insets.
			scratchB.copyFrom(sky.direction);
			sky.updateLightDirection(INSET_LIGHT_DIRECTION);
			// Left inset: a red frame around player 0's avatar, with only that player's head
			// visible.
			if ((scoringSide & 1) > 0) {
				boxX = margin - 2;
				g.setColor(0xFF0000);
				g.fillRect(boxX, targetY - 2, targetWidth + 4, 2);
				g.fillRect(boxX, targetY + targetHeight, targetWidth + 4, 2);
				g.fillRect(boxX, targetY, 2, targetHeight);
				g.fillRect(boxX + 2 + targetWidth, targetY, 2, targetHeight);
				g.setColor(groundColor);
				g.fillRect(margin, targetY, targetWidth, targetHeight);
				players[0].avatarHead.visible = true;
				players[1].avatarHead.visible = false;
				players[0].placeBody(camera);
				// focusRegion narrows the camera to the box. focusCamera below restores the full
				// view for the next frame.
				focusRegion(margin, targetY, targetWidth, targetHeight);
				engine.renderer.renderFrame(g, camera);
			}
			// Right inset: a blue frame around player 1's avatar, with only that player's head
			// visible.
			if ((scoringSide & 2) > 0) {
				boxX = 240 - targetWidth - margin;
				g.setColor(0x3F3FFF);
				g.fillRect(boxX - 2, targetY - 2, targetWidth + 4, 2);
				g.fillRect(boxX - 2, targetY + targetHeight, targetWidth + 4, 2);
				g.fillRect(boxX - 2, targetY, 2, targetHeight);
				g.fillRect(boxX + targetWidth, targetY, 2, targetHeight);
				g.setColor(groundColor);
				g.fillRect(boxX, targetY, targetWidth, targetHeight);
				players[0].avatarHead.visible = false;
				players[1].avatarHead.visible = true;
				players[1].placeBody(camera);
				focusRegion(boxX, targetY, targetWidth, targetHeight);
				engine.renderer.renderFrame(g, camera);
			}
			focusCamera();
			sky.updateLightDirection(scratchB);
			g.setClip(0, 0, 240, 320);
		}

		// The dialog is drawn centred on the screen, with pauseDialog taking priority. The HUD is
		// flagged because the dialog covers part of it.
		if (this.paused || activeDialog != null) {
			g.translate(120, 160);
			(this.paused ? this.pauseDialog : this.activeDialog).draw(g);
			g.translate(-120, -160);
			hudDirty = true;
		}
    }

    /**
     * Sets the full 240 by 227 view. The view is wider than it is tall, so it takes the fit-height
     * branch with aspect 240/227 and far value 5750.
     */
    private void focusCamera() {
        int fov = FixedMath.decimalWeight(150);
        int farPlane = FixedMath.decimalWeight(5750);
        camera.setViewport(0, 0, 240, 227);
        if (camera.viewportWidth < camera.viewportHeight) {
            int angleY = FixedMath.fromInt(camera.viewportHeight);
            int angleX = FixedMath.fromInt(camera.viewportWidth);
            int halfFov = FixedMath.fromInt(45);
            camera.setPerspectiveFitWidth(FixedMath.toRadians(halfFov), FixedMath.divide(angleY, angleX), fov, farPlane);
        } else {
            int angleX = FixedMath.fromInt(camera.viewportWidth);
            int angleY = FixedMath.fromInt(camera.viewportHeight);
            int halfFov = FixedMath.fromInt(45);
            camera.setPerspectiveFitHeight(FixedMath.toRadians(halfFov), FixedMath.divide(angleX, angleY), fov, farPlane);
        }
    }

    /**
     * Same projection for a sub-rectangle, but with far value 1000 instead of 5750. An 80 by 80
     * inset takes the fit-height branch with aspect 1.0.
     */
    private void focusRegion(int minX, int minY, int width, int height) {
        int fov = FixedMath.decimalWeight(150);
        int farPlane = FixedMath.decimalWeight(1000);
        camera.setViewport(minX, minY, width, height);
        if (camera.viewportWidth < camera.viewportHeight) {
            int angleY = FixedMath.fromInt(camera.viewportHeight);
            int angleX = FixedMath.fromInt(camera.viewportWidth);
            int halfFov = FixedMath.fromInt(45);
            camera.setPerspectiveFitWidth(FixedMath.toRadians(halfFov), FixedMath.divide(angleY, angleX), fov, farPlane);
        } else {
            int angleX = FixedMath.fromInt(camera.viewportWidth);
            int angleY = FixedMath.fromInt(camera.viewportHeight);
            int halfFov = FixedMath.fromInt(45);
            camera.setPerspectiveFitHeight(FixedMath.toRadians(halfFov), FixedMath.divide(angleX, angleY), fov, farPlane);
        }
    }

    /**
     * Makes the screen live: marks everything for repaint, builds any pending level once, restarts
     * the music and reloads the HUD images that onExit released.
     */
    public final void onEnter() {
        active = true;
        needsRedraw = true;
        hudDirty = true;
		if (bonusView != null) {
			bonusView.needsRepaint = true;
		}
        if (themeName != null) {
            buildLevel(spriteOne, spriteTwo, themeName);
            // Cleared so that a later entry without a new setup keeps the built match instead of
            // rebuilding it.
            themeName = null;
        }
        LawnDarts.setFlag(currentMusic, true);
        // Image failures are ignored, which leaves hudImage or windArrow null.
        try {
            hudImage = Image.createImage(ImagePaths.hudPath);
            Image arrowImg = Image.createImage(ImagePaths.windVanePath);
            // The vane image holds square frames whose side is half the image width.
            this.arrowSize = arrowImg.getWidth()/2;
            this.windArrow = new Sprite(arrowImg, this.arrowSize, this.arrowSize);
            this.arrowTransform = Sprite.TRANS_ROT180;
        } catch (Exception e) {}

        try {
            Thread.sleep(100);
        } catch (InterruptedException ignored) {}
    }

    /**
     * Drops the HUD images, marks the screen inactive and stops the level music. The match itself
     * stays built.
     */
    public final void onExit() {
        hudImage = null;
        windArrow = null;
        active = false;
        LawnDarts.stopSound(currentMusic);
        try {
            Thread.sleep(100);
        } catch (InterruptedException ignored) {}
    }

    /**
     * Per-tick update. It applies a pending state change, runs the current state's timers and
     * network steps, updates both players, steps the world or bonus view, steers the camera, and
     * advances the active dialog.
     */
    public final void onKey(int elapsed) {
        if (world == null) {
            return;
        }

		// While paused, only the pause dialog animates, and the world and timers stand still.
		if (paused) {
			pauseDialog.update(elapsed);
			needsRedraw = true;
			return;
		}

        // Entry actions for a newly requested state run before that state's per-tick code below.
        advanceState();

		// State 0 waits 500 ms before requesting state 1.
		if (state2 == 0) {
            if (idleTimer != -1) {
                idleTimer += elapsed;
                if (idleTimer > 500) {
                    idleTimer = -1;
                    nextState = 1;
                }
            }
		} else if (state2 == 2) {
			// Any gameType except the guest seeds both generators from the clock and tosses at
			// once, and the host also sends the seed. The guest polls on each tick until the seed
			// arrives.
			if (gameType != 5) {
				// The clock value is truncated to an int for use as the seed.
				int seed = (int) System.currentTimeMillis();
				aimRandom.setSeed(seed);
				scatterRandom.setSeed(seed);
				// coinToss requests state 3, so this branch runs only once.
				coinToss();
				if (gameType == 13) {
					netSession.beginWrite(4);
					try {
						netSession.output.writeInt(seed);
					} catch (IOException e) {
						abortOnlineGame();
					}
					netSession.flushOutput();
				}
			} else {
				if (netSession.failed) {
					abortOnlineGame();
				} else if (netSession.getPendingSize() > 0) {
					int seed = 0;
					try {
						seed = netSession.input.readInt();
					} catch (IOException e) {
						abortOnlineGame();
					}
					netSession.notifyReader();
					aimRandom.setSeed(seed);
					scatterRandom.setSeed(seed);
					coinToss();
				}
			}
        } else if (state2 == 9) {
            // The round-over dialog is dismissed once after 1500 ms. Its dismissal in
            // onDialogDismissed requests state 10.
            if (delayTimer > 0) {
                delayTimer -= elapsed;
                if (delayTimer <= 0) {
                    roundOverDialog.dismiss();
                }
            }
		} else if (state2 == 10) {
			// Every 500 ms one dart is scored and removed, using the counter fixed on entering
			// state 10. When no scorable darts remain, state 8 is requested.
			delayTimer -= elapsed;
			if (delayTimer <= 0) {
				delayTimer = 500;
				if (((gameMode == 2 || gameMode == 3) && Dart.instances.size() > 1) || ((gameMode == 0 || gameMode == 1) && Dart.instances.size() > 0)) {
					int dartIndex = 0;
					// In modes 2 and 3 the dart at index 0 is left in place and darts are taken
					// from index 1, so the loop stops with one dart left.
					if (gameMode == 2 || gameMode == 3) {
						dartIndex = 1;
					}
					Dart dart = (Dart) Dart.instances.elementAt(dartIndex);
					// The guest (gameType 5) never credits score locally; it receives the host's
					// totals in state 8. The host adds each dart's score to roundScore so it can send them.
					if (gameType != 5) {
						int score = dart.counter;
						dart.owner3.addScore(score);
						hudDirty = true;
						if (score > 0) {
							// Each dart worth at least one point earns its owner one roll in state
							// 8.
							dart.owner3.earnedCount++;
						}
						if (gameType == 13) {
							dart.owner3.roundScore += score;
						}
					}
					dart.detach();
					// phase 1 steps the world once so the removal becomes visible.
					phase = 1;
				} else {
					nextState = 8;
				}
			}
		} else if (state2 == 7) {
			// After 1000 ms the inset closes and the camera returns to the throw view, and the
			// throw limit then chooses between another turn and the round-over dialog. For
			// example, in mode 0 the sixth throw makes roundCount 6, so state 9 follows.
			stateTimer += elapsed;
			if (stateTimer > 1000) {
				scoringSide = 0;
				hudDirty = true;
				phase = 1;
				viewFromThrowOrigin();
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
			// Modes 1 and 3 skip the dialog timing and move on after 500 ms. Otherwise
			// scoreDialogOne closes at 1500 ms; in gameType 3 scoreDialogTwo then shows at 2000,
			// closes at 3500, and the turn starts after 4000, while other gameTypes start it after
			// 2000.
			stateTimer += elapsed;
			if (gameMode == 1 || gameMode == 3) {
				if (stateTimer > 500) nextState = 4;
			} else if (gameType == 3) {
				// The stateTimer - elapsed test fires each step once, on the tick that crosses the
				// mark. With 40 ms ticks, that is the tick going from 1480 to 1520.
				if (stateTimer > 1500 && stateTimer - elapsed <= 1500) {
					// The dialog is dismissed only if it is still the active one, since
					// handleEvent may already have dismissed it.
					if (activeDialog == scoreDialogOne) {
						activeDialog.dismiss();
					}
				} else if (stateTimer > 2000 && stateTimer - elapsed <= 2000) {
					showDialog(scoreDialogTwo);
				} else if (stateTimer > 3500 && stateTimer - elapsed <= 3500) {
					if (activeDialog == scoreDialogTwo) {
						activeDialog.dismiss();
					}
				} else if (stateTimer > 4000) {
					nextState = 4;
				}
			} else {
				if (stateTimer > 1500 && stateTimer - elapsed <= 1500) {
					if (activeDialog == scoreDialogOne) {
						activeDialog.dismiss();
					}
				} else if (stateTimer > 2000) {
					nextState = 4;
				}
			}
		} else if (state2 == 12) {
			// State 12 pauses for 1500 ms before the win scene.
			stateTimer += elapsed;
			if (stateTimer > 1500) {
				nextState = 13;
			}
		} else if (state2 == 13) {
			// At 1500 ms the inset on the other player's side opens and that player's head plays
			// animation 1. At 3000 ms the match ends and the menu receives both totals.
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
				// The session is closed and the totals read before resetState, which discards the
				// players those totals come from.
				closeSession();
				LawnDarts.instance.menuScreen.showRoundResult(players[0].totalScore, players[1].totalScore);
				resetState();
				host.setScreen(LawnDarts.instance.menuScreen);
				return;
			}
		} else if (state2 == 14) {
			// States 14 and 15 mirror 12 and 13 for a loss. The menu then receives the game-over
			// call with currentPlayer.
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
				LawnDarts.instance.menuScreen.showGameOver(currentPlayer);
				resetState();
				host.setScreen(LawnDarts.instance.menuScreen);
				return;
			}
		}

		// Both controllers update on each tick, whichever one is throwing.
		players[0].update(elapsed);
		players[1].update(elapsed);

		// While the acting player is in phase 3, only the bonus view advances.
		if ((gameType == 3 && players[currentPlayer].phase == 3)
				|| players[humanPlayer].phase == 3) {
			bonusView.advance(elapsed);
		} else if (phase != 0) {
			// In any other case the world steps whenever phase is nonzero.
			engine.renderer.advance(elapsed);

			// allSettled stays true when there are no darts, so an empty list counts as settled.
			boolean allSettled = true;
			for (int i = 0; i < Dart.instances.size(); i++) {
				Vec3 pointAim = scratchA;
				Vec3 pointLook = scratchB;
				Vec3 pointUp = scratchC;
				Matrix3 orientationProxy = scratchMatrix;
				Dart dart;
				dart = (Dart) Dart.instances.elementAt(i);
				// A flying dart (state3 1) is turned along its normalized getDisplayPosition
				// vector, with look = aim × Z and up = look × aim. Either normalization fails
				// below NEAR_ZERO_LENGTH, and the dart then keeps its previous rotation.
				if (dart.state3 == 1) {
					aimDir.copyFrom(dart.getDisplayPosition());
					if (FixedMath.normalizeIfLonger(pointAim, aimDir, NEAR_ZERO_LENGTH)) {
						FixedMath.crossOf(pointLook, pointAim, FixedMath.UNIT_Z);
						if (FixedMath.normalizeIfLongerInPlace(pointLook, NEAR_ZERO_LENGTH)) {
							FixedMath.crossOf(pointUp, pointLook, pointAim);
							orientationProxy.set(pointLook.x, -pointUp.x, pointAim.x, pointLook.y, -pointUp.y, pointAim.y, pointLook.z, -pointUp.z, pointAim.z);
							dart.setRotation(orientationProxy);
						}
					}
				} else if (dart.state3 == 2) {
					// A landing dart (state3 2) is raised by its bounds' negative minimum z so it
					// rests on its lowest point, then stopped and scored. updateState receives the
					// index of the player whose view counts.
					scratchVec.copyFrom(dart.position3);
					scratchVec.z -= dart.bounds.min.z;
					dart.setPosition(scratchVec);
					dart.setVelocity(FixedMath.ZERO);
					scoreResult = dart.updateState(gameType == 3 ? currentPlayer : humanPlayer);
				}
				// Any dart not yet in state3 4 keeps the throw going.
				if (dart.state3 != 4) {
					allSettled = false;
				}
			}
			// Once every dart has settled during the throw, type 6 darts are burned and the camera
			// rise starts.
			if (state2 == 5 && allSettled) {
				for (int i = 0; i < Dart.instances.size(); i++) {
					Dart dart = (Dart) Dart.instances.elementAt(i);
					if (dart.type == 6) {
						dart.burn();
					}
				}
				nextState = 6;
			}
			if (state2 == 5) {
				if (gameType == 3 || currentPlayer == humanPlayer) {
					followDart(players[currentPlayer].activeDart);
				} else {
					viewFromThrowOrigin();
				}
			} else if (state2 == 6) {
				// The camera rises while the thrower is watching; otherwise it holds the throw
				// view.
				riseTimer -= elapsed;
				int rise = 0x0010000;
				if (gameType == 3 || currentPlayer == humanPlayer) {
					if (riseTimer > 500) {
						// The rise ramps during the first 1000 ms of the 1500 ms window set on
						// entering state 6. At riseTimer 1500 the ratio is 0, at 1000 it is
						// 0x8000 (0.5), and from 500 down it stays at 0x10000 (1.0).
						rise = ((1000 - (riseTimer - 500)) * 0x0010000)/1000;
					}
					riseAboveDart(rise);
				} else {
					viewFromThrowOrigin();
				}
				if (riseTimer <= 0) {
					riseTimer = 0;
					nextState = 7;
				}
			} else if (state2 != 13 && state2 != 15) {
				// Outside the throw, rise and closing states, the camera returns to the throw view
				// and the world stops after this tick.
				viewFromThrowOrigin();
				phase = 0;
			}

			needsRedraw = true;
			// phase 1 allows a single step, so it is cleared once that step has been used.
			if (phase == 1) {
				phase = 0;
			}
		} else if (scoringSide != 0) {
			// With phase 0 the world still steps while an inset is open, so the avatar in it
			// animates.
			engine.renderer.advance(elapsed);
		}

        // During the closing scene the camera is held at the fixed closing view on each tick, once
        // no inset is open.
        if (roundOver && scoringSide == 0) {
            needsRedraw = true;
			showClosingView();
        }

        if (activeDialog != null) {
            activeDialog.update(elapsed);
            // activeDialog is cleared before the callback so that onDialogDismissed can show the
            // next dialog, as the tutorial chain does.
            if(activeDialog.isFinished()) {
                BaseScreen dialog = activeDialog;
                activeDialog = null;
                onDialogDismissed(dialog);
            }
            needsRedraw = true;
        }
    }

    /**
     * Builds a new turn dialog each time. In gameType 3 it names both players and their colours;
     * otherwise it names the opponent. Dismissing it requests state 2.
     */
    private void showTurnDialog() {
        if (turnDialog != null) {
            turnDialog = null;
        }
        if (gameType == 3) {
			turnDialog = new BaseScreen(this);
			turnDialog.setCapacity(3);
			turnDialog.addItem(players[0].avatarName + " is Red", false);
			turnDialog.addItem(players[1].avatarName + " is Blue", false);
			turnDialog.addItem("OK", true);
			turnDialog.setCyclic(false);
		} else {
			turnDialog = new BaseScreen(this);
			turnDialog.setCapacity(3);
			turnDialog.addItem("Your opponent is", false);
			turnDialog.addItem(players[opponentIndex].avatarName + "!", false);
			turnDialog.addItem("OK", true);
			turnDialog.setCyclic(false);
		}
        showDialog(turnDialog);
    }

    /**
     * Horizontal distance from the dart to targetPoint, ignoring height. For example, dx 3.0 and
     * dy 4.0 give 5.0.
     */
    public final int distanceFromTarget(Dart dart) {
        Vec3 pos = dart.position;
        int dx = pos.x - targetPoint.x;
        int dy = pos.y - targetPoint.y;
        return FixedMath.sqrt(FixedMath.multiply(dx, dx) + FixedMath.multiply(dy, dy));
    }

    /**
     * Points one dart is worth at this moment. Modes 0 and 1 use the rings around targetPoint;
     * modes 2 and 3 give 1 when the dart is strictly closer than every other player's dart,
     * skipping type 7.
     */
    public final int scoreZone(Dart dart) {
		if (gameMode != 0 && gameMode != 1) {
			int owner_player = dart.owner3.playerIndex;
			// With this large starting value, a dart that has no opposing darts to beat scores 1
			// whenever it is nearer than that value.
			int best = FixedMath.decimalWeight(100000);
			for (int i = 0; i < Dart.instances.size(); i++) {
				Dart otherDart = (Dart) Dart.instances.elementAt(i);
				if (otherDart.type == 7) continue;
				if (otherDart.owner3.playerIndex == owner_player) continue;
				int d = distanceFromTarget(otherDart);
				if (d < best) best = d;
			}
			// A tie with the nearest opposing dart scores 0.
			if (distanceFromTarget(dart) < best) {
				return 1;
			} else {
				return 0;
			}
		} else {
			int d = distanceFromTarget(dart);
			// For example, a distance between GAME_SCORE_CLOSE and GAME_SCORE_FAR scores 1.
			if (d < GAME_SCORE_CLOSE) return 2;
			if (d < GAME_SCORE_FAR) return 1;
			return 0;
		}
    }

    /**
     * Sums scoreZone over the darts owned by the given player index. Darts of other players are
     * skipped.
     */
    public final int scoreForPlayer(int index) {
        int score = 0;
        for (int i = 0; i < Dart.instances.size(); i++) {
            Dart dart = (Dart) Dart.instances.elementAt(i);
            if (dart.owner3.playerIndex != index) continue;
            score += scoreZone(dart);
        }
        return score;
    }

    /**
     * Picks the starting player from aimRandom, so seeded peers agree: a positive nextInt gives
     * player 1, and zero or a negative value gives player 0. It requests state 3 and shows the
     * result, and dismissing that dialog requests state 4.
     */
    private void coinToss() {
        if (this.tossDialog != null) this.tossDialog = null;
        boolean player1Starts = aimRandom.nextInt() > 0;
        tossDialog = new BaseScreen(this);
		tossDialog.setCapacity(4);
		tossDialog.addItem(players[player1Starts ? 1 : 0].avatarName + " wins the", false);
		tossDialog.addItem("coin toss and", false);
		tossDialog.addItem("goes first!", false);
		tossDialog.addItem("OK", true);
		tossDialog.setCyclic(false);
        currentPlayer = (player1Starts ? 1 : 0);
        otherPlayer = 1 - currentPlayer;
        nextState = 3;
        showDialog(tossDialog);
    }

    /**
     * Places the camera behind and above the current player's active dart, along the horizontal
     * part of aimDir, looking at a point just above the dart.
     */
    private void riseAboveDart(int rise) {
        scratchB.copyFrom(players[currentPlayer].activeDart.position);
        scratchA.copyFrom(aimDir);
        scratchA.z = 0;
        FixedMath.normalizeIfLongerInPlace(scratchA, NEAR_ZERO_LENGTH);
        // Half of the reversed horizontal direction puts the eye behind the dart.
        scratchA.x = -scratchA.x >> 1;
        scratchA.y = -scratchA.y >> 1;
        // The shift binds more loosely than the addition, so the whole sum is halved. With
        // rise at 0x10000 (1.0), the lift grows by half of FixedMath.decimalWeight(100) plus 0.5.
        scratchA.z += FixedMath.decimalWeight(100) + rise >> 1;
        // The scale factor is rise + 1.0, so it ranges from 1.0 to 2.0 across the rise
        // window.
        FixedMath.scaleBy(scratchA, rise + 0x0010000);
        scratchB.z += FixedMath.decimalWeight(25);
        FixedMath.accumulate(scratchA, scratchB);
        applyAim(camera, scratchA, scratchB);
    }

    /**
     * Same framing as riseAboveDart with no rise: the eye is half a unit behind the dart along
     * aimDir and lifted by decimalWeight(100), looking 25 above it. A zero aimDir falls back to
     * +Y.
     */
    private void followDart(Dart dart) {
        scratchB.copyFrom(dart.position);
		if (aimDir.equals(FixedMath.ZERO))
			scratchA.set(0, 0x0010000, 0);
        else
			scratchA.copyFrom(aimDir);
        scratchA.z = 0;
        FixedMath.normalizeIfLongerInPlace(scratchA, NEAR_ZERO_LENGTH);
        scratchA.x = -scratchA.x >> 1;
        scratchA.y = -scratchA.y >> 1;
        scratchA.z += FixedMath.decimalWeight(100);
        scratchB.z += FixedMath.decimalWeight(25);
        FixedMath.accumulate(scratchA, scratchB);
        applyAim(camera, scratchA, scratchB);
    }

    /**
     * Frames the throw from throwOrigin toward the acting player's aimPos. +Y plus aimPos gives a
     * direction; the target moves half of it forward, and the eye moves half back from the target,
     * so in x and y the eye lands on throwOrigin again, up to shift rounding.
     */
    private void viewFromThrowOrigin() {
        scratchB.copyFrom(throwOrigin);
        scratchA.set(0, 0x0010000, 0);
        FixedMath.accumulate(scratchA, players[gameType == 3 ? currentPlayer : humanPlayer].aimPos);
        scratchB.x += scratchA.x >> 1;
        scratchB.y += scratchA.y >> 1;
        scratchA.x = -scratchA.x >> 1;
        scratchA.y = -scratchA.y >> 1;
        scratchA.z += FixedMath.decimalWeight(100);
        scratchB.z += FixedMath.decimalWeight(25);
        FixedMath.accumulate(scratchA, scratchB);
        applyAim(camera, scratchA, scratchB);
    }

    /**
     * Fixed camera for the closing scene: eye at (0.5, 0.25, 0.25) looking toward (0, 0, 0.0625),
     * in 16.16 units.
     */
    private void showClosingView() {
        scratchA.x = 0x00008000;
        scratchA.y = 0x00004000;
        scratchA.z = 0x00004000;
        scratchB.x = 0;
        scratchB.y = 0;
        scratchB.z = 0x00001000;
        applyAim(camera, scratchA, scratchB);
    }

    /**
     * Routes a key press. Keys 2001 and 2002 open the pause menu, except during the acting
     * player's phase 3, where 2002 is sent to that player as 8 and handling then continues below.
     * Other presses go first to the pause dialog, then the active dialog, then the controlling
     * player.
     */
    public final void onPointerPress(int key) {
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
			pauseDialog.handleKey(key);
			return;
		}
		if (activeDialog != null) {
			activeDialog.handleKey(key);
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

	/**
	 * Pauses the game and focuses row 1 of pauseDialog. For gameTypes sharing a bit with 5, such
	 * as 3, 5 and 13, the dialog takes the local player's colour.
	 */
	private void showPauseMenu() {
		if ((gameType & 5) > 0) {
			pauseDialog.color = humanPlayer == 0 ? 0xFF0000 : 0x3F3FFF;
		}
		paused = true;
		pauseDialog.focusIndex = 1;
	}

    /**
     * Releases reach the controlling player only when neither the pause menu nor a dialog is open.
     */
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

    /**
     * Receives dialog selections. While paused, any event unpauses; index 0 also leaves for the
     * menu after clearing the controlling player's buttonFlags, and first tears down the match and
     * closes the session when gameType shares a bit with 5.
     */
    public final void handleEvent(BaseScreen dialog, int index) {
		if (paused) {
			paused = false;
			needsRedraw = true;
			if (index == 0) {
				if ((gameType & 5) > 0) {
					resetState();
					closeSession();
				}
				if (gameType == 3) {
					if (players[currentPlayer] != null) players[currentPlayer].buttonFlags = 0;
				} else {
					if (players[humanPlayer] != null) players[humanPlayer].buttonFlags = 0;
				}
				host.setScreen(LawnDarts.instance.menuScreen);
			}
			return;
		}
		// Tutorial dialogs are dismissed on any event, the opponent's waiting dialog ignores
		// input, and index -1 is ignored for the rest.
		if (dialog == tutorialDialog || dialog == tutorialDialogTwo || dialog == tutorialDialogThree) {
			dialog.dismiss();
		} else if (dialog == opponentThrowDialog) {
			return;
		} else if (index == -1) {
			return;
		} else {
			dialog.dismiss();
		}
    }

	/**
	 * Points the camera from eye at target, then derives the backdrop scroll from the normalized
	 * view direction.
	 */
	private void applyAim(Camera camera, Vec3 eye, Vec3 target) {
		FixedMath.subtract(scratchVec, target, eye);
		FixedMath.normalizeIfLongerInPlace(scratchVec, NEAR_ZERO_LENGTH);
		camera.lookAt(eye, scratchVec, FixedMath.UNIT_Z);
		int skyAngle = 0;
		int angle_b = 0;
		// The yaw comes from atan of the smaller component over the larger, which keeps the ratio
		// within ±1. 205887 is half of the 2π value 411774 used in randomizeWind, 102943 a quarter
		// and 308829 three quarters, one base angle per quadrant.
		if (Math.abs(scratchVec.x) < Math.abs(scratchVec.y)) {
			if (scratchVec.y < 0) {
				skyAngle = FixedMath.divide(scratchVec.x, scratchVec.y);
				skyAngle = FixedMath.atan(skyAngle);
			} else if (scratchVec.y > 0) {
				skyAngle = FixedMath.divide(scratchVec.x, scratchVec.y);
				skyAngle = 205887 + FixedMath.atan(skyAngle);
			}
		} else if (scratchVec.x < 0) {
			angle_b = FixedMath.divide(scratchVec.y, scratchVec.x);
			skyAngle = 102943 - FixedMath.atan(angle_b);
		} else if (scratchVec.x > 0) {
			angle_b = FixedMath.divide(scratchVec.y, scratchVec.x);
			skyAngle = 308829 - FixedMath.atan(angle_b);
		}
		skyAngle = FixedMath.integerPart(FixedMath.toDegrees(skyAngle));
		angle_b = skyAngle;
		// Degrees are scaled by 360/256, doubled and wrapped by 256. For example, 90 degrees gives
		// 126 and then 252, while 100 gives 140, then 280, which wraps to 24.
		skyAngle = 360 * skyAngle/256;
		angle_b = skyAngle;
		angle_b = 2 * angle_b;
		if (angle_b >= 256) {
			angle_b = angle_b % 256;
		}
		if (angle_b < 0) {
			angle_b = angle_b % 256 + 256;
		}
		skyAngle = angle_b;
		// Looking down raises the backdrop. A view z of -0.25 gives 25 - 10 = 15 pixels, and any z
		// at or above -0.1 gives 0.
		int verticalScroll = -FixedMath.integerPart(scratchVec.z * 100) - 10;
		if (verticalScroll < 0) verticalScroll = 0;
		scrollX = skyAngle;
		scrollY = verticalScroll;
	}

	/**
	 * Positions a held dart half a unit ahead of origin along basis's +Y axis, in x and y only;
	 * its z stays at origin.z.
	 */
	public final void placeHeldDart(Dart dart, Vec3 origin, Matrix3 basis) {
		scratchB.copyFrom(origin);
		scratchA.set(0, 65536, 0);
		FixedMath.transform(scratchA, basis);
		scratchB.x += scratchA.x >> 1;
		scratchB.y += scratchA.y >> 1;
		dart.setPosition(scratchB);
	}

	/**
	 * Applies a pending nextState once and runs its entry actions. States 0, 2 and 3 have no entry
	 * action here.
	 */
	private void advanceState() {
		if (state2 == nextState) return;
		state2 = nextState;
		if (state2 == 1) {
			if (LawnDarts.instance.tutorialOn) {
				// Motion state 2 selects the tilt-and-swing wording; any other state, or no audio
				// object, selects the key wording.
				if (LawnDarts.instance.audio != null && LawnDarts.instance.audio.getMotionState() == 2) {
					tutorialDialog.setItemText(2, "Tilt to aim left");
					tutorialDialog.setItemText(3, "and right. Then");
					tutorialDialog.setItemText(4, "swing to throw!");
				} else {
					tutorialDialog.setItemText(2, "Aim left and right");
					tutorialDialog.setItemText(3, "Choose your power");
					tutorialDialog.setItemText(4, "Hit Fire to throw");
				}
				showDialog(tutorialDialog);
			} else {
				showTurnDialog();
			}
		} else if (state2 == 4) {
			// A new turn rerolls the wind and swaps players unless this is the round's first
			// throw. The thrower gets nextPhase 1 and the other player 8.
			randomizeWind();
			if (roundCount > 0) {
				int swap = otherPlayer;
				otherPlayer = currentPlayer;
				currentPlayer = swap;
			}
			players[currentPlayer].nextPhase = 1;
			players[otherPlayer].nextPhase = 8;
		} else if (state2 == 5) {
			// roundCount counts this throw, the waiting player gets nextPhase 9, and type 6 darts
			// already in play are burned.
			roundCount++;
			phase = 2;
			players[otherPlayer].nextPhase = 9;
			stateTimer = 0;
			for (int i = 0; i < Dart.instances.size(); i++) {
				Dart dart = (Dart) Dart.instances.elementAt(i);
				if (dart.type == 6) {
					dart.burn();
				}
			}
		} else if (state2 == 6) {
			// The rise lasts 1500 ms. onKey counts it down and requests state 7 when it reaches 0.
			riseTimer = 1500;
		} else if (state2 == 7) {
			// In gameType 3, results 1 and 2 show the thrower's side with animation 0 and
			// applause, or 1 and boo. Results 3 and 4 show the other side with 1 and applause, or
			// 0 and boo.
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
				// For other gameTypes, the local player's own throw reacts to results 1, 2 and 3.
				// The opponent's throw reacts only to 2 and 4.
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
			// Counting here makes later rounds in modes 2 and 3 use the 6-throw limit.
			bonusRounds++;
			if ((gameType & 5) > 0) {
				roundOverDialog.color = humanPlayer == 0 ? 0xFF0000 : 0x3F3FFF;
			}
			showDialog(roundOverDialog);
			delayTimer = 1500;
			phase = 1;
		} else if (state2 == 10) {
			// Clears the round tallies and fixes each dart's score in its counter now. In modes 2
			// and 3 scoreZone depends on the other darts, which state 10 removes one at a time.
			delayTimer = 500;
			phase = 1;
			players[0].roundScore = 0;
			players[1].roundScore = 0;
			players[0].earnedCount = 0;
			players[1].earnedCount = 0;
			for (int i = 0; i < Dart.instances.size(); i++) {
				Dart dart = (Dart) Dart.instances.elementAt(i);
				dart.counter = scoreZone(dart);
			}
		} else if (state2 == 8) {
			// Ends the round: the host sends its tallies, the guest waits for them and applies
			// them, earned darts are rolled, and the totals choose between win, loss and the next
			// round.
			roundCount = 0;
			if (gameType == 13) {
				netSession.beginWrite(4);
				try {
					// Each tally is sent as one byte, in the same order the guest reads them.
					netSession.output.writeByte(players[0].roundScore);
					netSession.output.writeByte(players[1].roundScore);
					netSession.output.writeByte(players[0].earnedCount);
					netSession.output.writeByte(players[1].earnedCount);
				} catch (IOException e) {
					abortOnlineGame();
				}
				netSession.flushOutput();
			} else if (gameType == 5) {
				// This spins without sleeping until data is available, the session reports failed, or
				// 10000 ms pass. A failure, a timeout or a failed read ends the game without
				// adding any score.
				long timer = System.currentTimeMillis();
				while (true) {
					if (netSession.failed) {
						abortOnlineGame();
						return;
					}
					if (netSession.getPendingSize() > 0) {
						break;
					}
					if (System.currentTimeMillis() - timer > 10000) {
						abortOnlineGame();
						return;
					}
				}
				try {
					players[0].roundScore = netSession.input.readByte();
					players[1].roundScore = netSession.input.readByte();
					players[0].earnedCount = netSession.input.readByte();
					players[1].earnedCount = netSession.input.readByte();
				} catch (IOException e) {
					abortOnlineGame();
					return;
				}
				netSession.notifyReader();
				players[0].addScore(players[0].roundScore);
				players[1].addScore(players[1].roundScore);
			}
			if (gameMode == 0 || gameMode == 2) {
				for (int player = 0; player < 2; player++) {
					for (int i = 0; i < players[player].earnedCount; i++) {
						// This roll also consumes aimRandom, so it has to run on host and guest
						// with the same earnedCount counts to keep the shared sequence in step. nextInt() %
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
						players[player].earnedDarts[i] = index;
					}
				}
			}
			// A win needs at least 21 and strictly more than the other player. For example, 23
			// against 21 ends the match, while 21 against 21 plays on.
			if (gameType == 3) {
				if (players[humanPlayer].totalScore >= 21
						&& players[humanPlayer].totalScore > players[opponentIndex].totalScore) {
					currentPlayer = humanPlayer;
					otherPlayer = opponentIndex;
					nextState = 12;
				} else if (players[opponentIndex].totalScore >= 21
						&& players[opponentIndex].totalScore > players[humanPlayer].totalScore) {
					currentPlayer = opponentIndex;
					otherPlayer = humanPlayer;
					nextState = 12;
				} else {
					nextState = 11;
				}
			} else {
				// An opponent win leads to the loss states with currentPlayer set to the local
				// player, whose avatar plays the reaction.
				if (players[humanPlayer].totalScore >= 21
						&& players[humanPlayer].totalScore > players[opponentIndex].totalScore) {
					currentPlayer = humanPlayer;
					otherPlayer = opponentIndex;
					nextState = 12;
				} else if (players[opponentIndex].totalScore >= 21
						&& players[opponentIndex].totalScore > players[humanPlayer].totalScore) {
					currentPlayer = humanPlayer;
					otherPlayer = opponentIndex;
					nextState = 14;
				} else {
					nextState = 11;
				}
			}
		} else if (state2 == 11) {
			// Entering state 11 first adds each earned dart to the player's dartCounts, then fills
			// the score dialogs.
			stateTimer = 0;
			for (int player = 0; player < 2; player++) {
				TurnController p = players[player];
				for (int i = 0; i < p.earnedCount; i++) {
					// Each earned index (1..6 from the state 8 roll) is tallied into the player's
					// dartCounts array.
					p.dartCounts[p.earnedDarts[i]]++;
				}
			}
			// With 8 earned darts, the dialog lists 4 names plus "And more", so the capacity is 1
			// + 4 + 1 = 6.
			if (players[humanPlayer].earnedCount > 0) {
				int available = players[humanPlayer].earnedCount;
				int more = 0;
				// Up to 6 dart names are listed. Above 6, only 4 are shown plus an "And more" row,
				// and the row count passed to setCapacity() is 1 + shown + that extra row.
				if (available > 6) {
					available = 4;
					more = 1;
				}
				scoreDialogOne.setCapacity(1 + available + (more > 0 ? 1 : 0));
				scoreDialogOne.addItem("New darts earned:", false);
				for (int i = 0; i < available; i++) {
					scoreDialogOne.addItem(Dart.DART_NAMES[players[humanPlayer].earnedDarts[i]], false);
				}
				if (more > 0) scoreDialogOne.addItem("And more", false);
				scoreDialogOne.setCyclic(true);
				scoreDialogOne.color = (humanPlayer == 0 ? 0xFF0000 : 0x3F3FFF);
				showDialog(scoreDialogOne);
			} else if (gameMode == 0 || gameMode == 2) {
				scoreDialogOne.setCapacity(1);
				scoreDialogOne.addItem("No darts scored", false);
				scoreDialogOne.setCyclic(true);
				scoreDialogOne.color = (humanPlayer == 0 ? 0xFF0000 : 0x3F3FFF);
				showDialog(scoreDialogOne);
			}
			// In gameType 3 the second dialog is only filled here. onKey shows it at 2000 ms.
			if (gameType == 3) {
				if (players[opponentIndex].earnedCount > 0) {
					int available = players[opponentIndex].earnedCount;
					int more = 0;
					if (available > 6) {
						available = 4;
						more = 1;
					}
					scoreDialogTwo.setCapacity(1 + available + (more > 0 ? 1 : 0));
					scoreDialogTwo.addItem("New darts earned:", false);
					for (int i = 0; i < available; i++) {
						scoreDialogTwo.addItem(Dart.DART_NAMES[players[opponentIndex].earnedDarts[i]], false);
					}
					if (more > 0) scoreDialogTwo.addItem("And more", false);
					scoreDialogTwo.setCyclic(true);
					scoreDialogTwo.color = (opponentIndex == 0 ? 0xFF0000 : 0x3F3FFF);
				} else if (gameMode == 0 || gameMode == 2) {
					scoreDialogTwo.setCapacity(1);
					scoreDialogTwo.addItem("No darts scored", false);
					scoreDialogTwo.setCyclic(true);
					scoreDialogTwo.color = (opponentIndex == 0 ? 0xFF0000 : 0x3F3FFF);
				}
			}
		} else if (state2 == 12) {
			stateTimer = 0;
		} else if (state2 == 13) {
			// i is stepped back after each node.detach() so the node that moves into slot i is not
			// skipped. The players, their heads, the camera and nodes with flag 64 are kept for
			// the closing scene.
			for (int i = 0; i < engine.renderer.childCount; i++) {
				SceneNode node = engine.renderer.getChild(i);
				if (node == players[0] || node == players[1] || node == players[0].avatarHead || node == players[1].avatarHead || node.hasFlag(64) || node == camera) {
					continue;
				}
				node.detach();
				i--;
			}
			// The winner's avatar becomes visible and plays animation 2 under the inset light.
			// roundOver then switches draw and onKey to the closing view.
			this.sky.updateLightDirection(INSET_LIGHT_DIRECTION);
			if (gameType == 3) {
				players[currentPlayer].setAvatarVisible(true);
				players[currentPlayer].avatarBody.play(2, false);
			} else {
				players[humanPlayer].setAvatarVisible(true);
				players[humanPlayer].avatarBody.play(2, false);
			}
			LawnDarts.setFlag("/sounds/applause", false);
			roundOver = true;
			stateTimer = 0;
			phase = 2;
		} else if (state2 == 14) {
			stateTimer = 0;
		} else if (state2 == 15) {
			// State 15 clears the scene like state 13, then the local avatar plays animation 1
			// with the boo sound.
			for (int i = 0; i < engine.renderer.childCount; i++) {
				SceneNode node = engine.renderer.getChild(i);
				if (node == players[0] || node == players[1] || node == players[0].avatarHead || node == players[1].avatarHead || node.hasFlag(64) || node == camera) {
					continue;
				}
				node.detach();
				i--;
			}
			this.sky.updateLightDirection(INSET_LIGHT_DIRECTION);
			players[humanPlayer].setAvatarVisible(true);
			players[humanPlayer].avatarBody.play(1, false);
			LawnDarts.setFlag("/sounds/boo", false);
			roundOver = true;
			stateTimer = 0;
			phase = 2;
		}
	}

    /**
     * Chains dialogs and turns their dismissals into state requests. Tutorial one leads to two or
     * three by mode, those lead to the turn dialog, and the turn, toss and round-over dialogs
     * request 2, 4 and 10. Any other dialog, the tutorials included, goes to the acting player's
     * onMarkerStateChanged.
     */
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

    /**
     * Replaces any active dialog, and the replaced dialog gets no dismissal callback.
     */
    public final void showDialog(BaseScreen dialog) {
        activeDialog = dialog;
        activeDialog.show();
    }

    /**
     * Tests the segment from ray.min along ray.size against the collision tree. On a hit,
     * hit.first gets min + size × fraction, hit.second gets the normal and hit.primary gets
     * terrain; a miss leaves fraction at -65536.
     */
    public final void raycast(BoundsBox ray, ColorState hit) {
        FixedMath.add(scratchA, ray.min, ray.size);
        hit.fraction = CollisionTree.raycast(ray.min, scratchA, 0, hit.second);
        if (hit.fraction != -65536) {
            FixedMath.scale(hit.first, ray.size, hit.fraction);
            FixedMath.accumulate(hit.first, ray.min);
            hit.primary = terrain;
        }
    }

    /**
     * Same query for an entity, passing -bounds.min.z as the third argument where the other
     * overload passes 0.
     */
    public final void raycast(BoundsBox ray, HopEntity entity, ColorState hit) {
        FixedMath.add(scratchA, ray.min, ray.size);
        int offset = -entity.bounds.min.z;
        hit.fraction = CollisionTree.raycast(ray.min, scratchA, offset, hit.second);
        if (hit.fraction != -65536) {
            FixedMath.scale(hit.first, ray.size, hit.fraction);
            FixedMath.accumulate(hit.first, ray.min);
            hit.primary = terrain;
        }
    }

    /**
     * Stores the speed terms and restarts both sine cycles at windStep 0.
     */
    private void setWindRange(int baseX, int baseY, int rangeX, int rangeY) {
        windBaseX = baseX;
        windBaseY = baseY;
        windRangeX = rangeX;
        windRangeY = rangeY;
        windStep = 0;
    }

    /**
     * Stores the direction terms. windStep is left unchanged.
     */
    private void setGustRange(int baseX, int baseY, int rangeX, int rangeY) {
        gustBaseX = baseX;
        gustBaseY = baseY;
        gustRangeX = rangeX;
        gustRangeY = rangeY;
    }

    /**
     * Draws the next wind. Speed and direction each follow base + sine × amplitude + random ×
     * scale, each on its own cycle.
     */
    private void randomizeWind() {
        // 411774 is 2*pi in 16.16 fixed point
        int phaseX = FixedMath.multiply(FixedMath.divide(411774, windRangeY), windStep) % 411774;
        // The random term draws from aimRandom, so wind stays identical across seeded online
        // peers. The phase steps by 2π/windRangeY per call, because windStep advances by 65536
        // (1.0) each time. With windRangeY at FixedMath.fromInt(20), the drift cycle repeats every 20
        // calls.
        windDriftX = windBaseX + FixedMath.multiply(FixedMath.sin(phaseX), windBaseY) + FixedMath.multiply(aimRandom.nextInt() % 131072 - 65536, windRangeX);
        // The speed is kept non-negative.
        windDriftX = Math.abs(windDriftX);
        // The direction cycles over gustRangeY calls. At windStep 0 the sine term is 0, so on the
        // lawn it starts at 120 plus the random term.
        int phaseY = FixedMath.multiply(FixedMath.divide(411774, gustRangeY), windStep) % 411774;
        windDriftY = gustBaseX + FixedMath.multiply(FixedMath.sin(phaseY), gustBaseY) + FixedMath.multiply(aimRandom.nextInt() % 131072 - 65536, gustRangeX);
        windStep += 65536;
        // windDriftY is passed as the direction and windDriftX as the speed.
        applyWind(FixedMath.integerPart(windDriftY), FixedMath.integerPart(windDriftX));
    }

    /**
     * Wraps direction into 0..359 and stores it with the shown speed. The world's wind becomes a
     * +Y vector of length speed rotated about Z by 360 - direction degrees, so direction 90
     * rotates it by 270.
     */
    private void applyWind(int direction, int speed) {
        windSpeed = speed;
        if (lightWind) {
            windSpeed /= 2;
        }
        while (direction < 0) {
            direction += 360;
        }
        while (direction >= 360) {
            direction -= 360;
        }
        heading = direction;
        Vec3 wind = new Vec3(0, FixedMath.fromInt(speed), 0);
        FixedMath.rotationZ(scratchMatrix, FixedMath.toRadians(FixedMath.fromInt(360 - direction)));
        FixedMath.transform(wind, scratchMatrix);
        world.setWind(wind);
    }

    public final boolean isLoaded() {
        return world != null;
    }

    /**
     * Queues the model and texture for a level name, choosing the _small model when small is set.
     * An unknown name queues nothing.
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

    /**
     * Loads the same model and texture into model and marks it unlit. An unknown name leaves model
     * untouched.
     */
    public static void applyLevelAssets(String level, boolean small, FigureSprite model) {
        String texture;
        if (level.equals("lawn")) {
            model.loadFigure(small ? "/levels/lawn_nofence_small" : "/levels/lawn_nofence");
            texture = "/textures/level1";
        } else if (level.equals("forest")) {
            model.loadFigure(small ? "/levels/forest_small" : "/levels/forest");
            texture = "/textures/level2";
        } else if (level.equals("ocean")) {
            model.loadFigure(small ? "/levels/ocean_small" : "/levels/ocean");
            texture = "/textures/level3";
        } else {
            if (!level.equals("moon")) {
                return;
            }
            model.loadFigure(small ? "/levels/moon_small" : "/levels/moon");
            texture = "/textures/level4";
        }
        model.setTexture(texture);
        model.setLit(false);
    }

    /**
     * Closes and drops netSession if one is set. prepareMatch calls it, so a local match starts
     * without a socket.
     */
    public final void closeSession() {
        if (netSession != null) {
            netSession.close();
            netSession = null;
        }
    }

    /**
     * Leaves for the menu with pendingAction 8. It neither resets the match nor closes netSession.
     */
    public final void abortOnlineGame() {
        LawnDarts.instance.menuScreen.pendingAction = 8;
        host.setScreen(LawnDarts.instance.menuScreen);
    }

    /**
     * Feeds motion data to the controlling player. In phase 5 a sideways reading turns the aim,
     * and in phase 7 readings are watched for a throwing swing.
     */
    public final void onMotion(ColorState dragEvent) {
        TurnController curPlayer;
        if (gameType == 3)
            curPlayer = players[currentPlayer];
        else if (players[humanPlayer] != null)
            curPlayer = players[humanPlayer];
        else return;
        if (curPlayer != null) {
            if (curPlayer.phase == 5) {
                // The negated x of the first component drives the turn.
                int gyroX = -dragEvent.first.x;
                if (FixedMath.abs(gyroX) > FixedMath.decimalWeight(100)) {
					// Heading is in 16.16 degrees, so wrapping uses 360 * 0x10000. The drag value
					// is doubled for sensitivity and ignored below the FixedMath.decimalWeight(100) dead zone.
					int diff = curPlayer.heading + (2 * gyroX);
					if (diff < 0) {
						diff += 360 * 0x10000;
					} else if (diff > 360 * 0x10000) {
						diff -= 360 * 0x10000;
					}
					synchronized (curPlayer.lock) {
						curPlayer.setHeading(diff);
					}
				}
			} else if (curPlayer.phase == 7) {
				// The swing speed is the length of the third component's x and y.
				int cutVelocity = FixedMath.sqrt(FixedMath.abs(FixedMath.multiply(dragEvent.third.x, dragEvent.third.x)) + FixedMath.abs(FixedMath.multiply(dragEvent.third.y, dragEvent.third.y)));
				// A run of readings at or above the threshold is counted and its peak kept. The
				// throw is flagged once the run passes menuScreen.swingMaxReadings, or when it ends after more than
				// menuScreen.swingMinReadings readings. Otherwise the run resets.
				if (1000 * cutVelocity >= FixedMath.fromInt(LawnDarts.instance.menuScreen.swingThreshold)) {
					if (cutVelocity > curPlayer.swingSpeed) {
						curPlayer.swingSpeed = cutVelocity;
					}
					curPlayer.swingReadings++;
					if (curPlayer.swingReadings > LawnDarts.instance.menuScreen.swingMaxReadings) {
						LawnDarts.instance.audio.setScreen(null);
						curPlayer.swingDetected = true;
						return;
					}
				} else {
					if (curPlayer.swingReadings > LawnDarts.instance.menuScreen.swingMinReadings) {
						LawnDarts.instance.audio.setScreen(null);
						curPlayer.swingDetected = true;
						return;
					}
					curPlayer.swingReadings = 0;
					curPlayer.swingSpeed = 0;
				}
			}
        }
    }
}
