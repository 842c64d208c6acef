/*
 * Runs the game's front end: a timed splash sequence, the text menus, a 3D carousel for picking
 * characters and levels or viewing trophies, the two-phone setup handshake, and the saved settings
 * and progress. Its public entry points are onKey, which advances by a time step; draw;
 * onPointerPress, for keys; and handleEvent, through which BaseScreen menus report choices. The
 * integer phase selects which of these screens is live. pendingAction queues a step that the next
 * onKey runs before anything else: quitting, a network read or write, or an error. Game results
 * come back through showRoundResult and showGameOver, which update trophies and lead to the win,
 * lose or tournament screens.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainMenuScreen extends Component implements CommandListener, Listener {

	/**
	 * Each row is a model path and a display label. The row index is the slot in trophyWon:
	 * showRoundResult sets slot 2 for the tournament and slot 3 when the opponent scores zero.
	 */
	public static final String[][] trophies = {
		{"/models/lawnTrophy", "LawnDart Champ"},
		{"/models/crownTrophy", "CrownDart Champ"},
		{"/models/tournamentTrophy", "Tournament King"},
		{"/models/perfectTrophy", "Perfect Game"}};

	/**
	 * The first column is the asset key passed to TurnController and the game screen, and the
	 * second is the carousel label. Indices into this table are what selectedOpponents, the
	 * network bytes and the saved state carry, and an out-of-range value read back is replaced by
	 * 1.
	 */
	public static final String[][] characters = {
		{"sally", "Sally Soccermom"},
		{"rick", "Ranger Rick"},
		{"elco", "Elco the Octopus"},
		{"merv", "Merv the Martian"}};

	/**
	 * Each row holds an asset key, a carousel label and a second label used in level select.
	 * levelLocked is sized from this table, and tournament rounds walk it with tournamentLevel
	 * modulo its length.
	 */
	public static final String[][] levels = {
		{"lawn", "The Backyard", "Begin here"},
		{"forest", "The Forest", "Play after Lawn"},
		{"ocean", "The Ocean", "Play after Forest"},
		{"moon", "The Moon", "The last level"}};

	/**
	 * Five rounds per level, so 20 with four levels. It appears as "Level n of 20" on the
	 * tournament screen and is the upper bound on a restored tournamentLevel.
	 */
	public static final int tournamentLength = (levels.length * 5);
	public boolean running = false;
	/**
	 * Queued step for the next onKey: 1 quit, 2 read the host's setup, 3 send this side's
	 * character, 4 read the chosen level, 5 send the host's setup, 6 read the joiner's character,
	 * 7 send the level and start, 8 show the connection error. While it is nonzero, draw shows
	 * only the wait screen.
	 */
	public int pendingAction = 0;
	public Image splashImage = null;
	public Image preSplashImage = null;
	public Image backgroundImage = null;
	/**
	 * Which screen is live: 0 splash sequence, 1 text menus, 2 character carousel, 3 level
	 * carousel, 4 trophy carousel. draw also treats 5 as a wait screen.
	 */
	public int phase = 0;
	/**
	 * Splash clock, summed from the onKey steps and only read in phase 0.
	 */
	public int phaseTime = 0;
	public BaseScreen currentMenu = null;
	/**
	 * The menu to show once currentMenu finishes its dismiss transition. showMenu sets it and
	 * onKey phase 1 uses it up.
	 */
	public BaseScreen nextMenu = null;
	public BaseScreen mainMenu = null;
	public BaseScreen singlePlayerMenu = null;
	public BaseScreen multiplayerMenu = null;
	/**
	 * Values set in this class: 0 single-player, 1 multi-player chosen on the main menu, 3 shared
	 * device, 5 joining another phone, 13 hosting. The code later tests it against the mask 5,
	 * which gives zero only for mode 0 among these.
	 */
	public int gameMode = 0;
	public BaseScreen serverMenu = null;
	public Server networkScreen = null;
	public ServerSearch serverBrowser = null;
	public BaseScreen errorMenu = null;
	public SocketThread socketThread = null;
	public BaseScreen chooseGameMenu = null;
	public BaseScreen aboutMenu = null;
	public BaseScreen exitMenu = null;
	public BaseScreen resumeMenu = null;
	public BaseScreen winMenu = null;
	public BaseScreen loseMenu = null;
	public BaseScreen optionsMenu = null;
	/**
	 * Row indices in optionsMenu, filled in by buildOptionsMenu. A row that was not built keeps
	 * -2, a value no built row gets, because the indices of built rows count up from 0. For
	 * example, soundIndex stays -2 on a device without sound.
	 */
	public int soundIndex = -2;
	public int vibrationIndex = -2;
	public int tutorialsIndex = -2;
	public int difficultyIndex = -2;
	public int motionIndex = -2;
	public BaseScreen motionPromptMenu = null;
	public BaseScreen scoresMenu = null;
	public BaseScreen helpMenu = null;
	public HighScores highScoresScreen = null;
	public BaseScreen noTrophiesMenu = null;
	public BaseScreen tournamentMenu = null;
	/**
	 * One carousel scene is reused for the character, level and trophy screens. It is created on
	 * first need and disposed by startGame or when a tournament begins.
	 */
	public DiskScene selectionList = null;
	/**
	 * Holds -1 while waiting for a pick. After fire it is reset to 0 and counts up, and onKey
	 * moves on once it passes 1500 for characters or 1000 for levels.
	 */
	public int selectionTimer = 0;
	/**
	 * Which player is choosing: 0 for the first, red player and 1 for the second, blue one.
	 */
	public int selectedPlayer = 0;
	/**
	 * Slot 0 is the first player's character index, and slot 1 is the second player's or the
	 * computer opponent's.
	 */
	public int[] selectedOpponents = new int[2];
	public int selectedLevel = 0;
	public int selectedDifficulty = 0;
	public boolean tournamentActive = false;
	/**
	 * Zero-based tournament round, from 0 to tournamentLength - 1. The level played is this value
	 * modulo the number of levels.
	 */
	public int tournamentLevel = 0;
	public int lastWinner = 0;
	/**
	 * Motion choice received from the other phone in loadRecording or loadRoundWinner. It feeds
	 * gameScreen.lightWind for online games and resumed games.
	 */
	public boolean motionEnabledFlag = false;
	public boolean[] trophyWon = new boolean[4];
	/**
	 * Level 0 starts unlocked and is never saved. The others unlock as single-player wins advance
	 * through them.
	 */
	public boolean[] levelLocked = new boolean[levels.length];
	public Command backCommand = new Command("Back", Command.BACK, 1);
	public boolean exitRequested = false;
	public boolean resumeRequested = false;
	public boolean trophyAwarded = false;
	public boolean tournamentWon = false;
	public int swingThreshold = 120;
	public int swingMaxReadings = 20;
	public int swingMinReadings = 2;
	public int swingSpeedHigh = 240;
	public int swingSpeedLow = 180;
	/**
	 * Scratch vectors for the level-select camera move, reused on every phase 3 step instead of
	 * being allocated each time.
	 */
	public Vec3 cameraPos = new Vec3();
	public Vec3 cameraTarget = new Vec3();
	public Vec3 cameraOffset = new Vec3();
	public Vec3 cameraTemp = new Vec3();

	/**
	 * Builds every fixed menu up front; the main menu waits until the splash ends. Image load
	 * failures are swallowed, and draw falls back from the splash to the logo to the background,
	 * so a missing image only skips that stage.
	 */
	public MainMenuScreen(GameCanvas host) {
		super(host);
		trophyWon[0] = false;
		trophyWon[1] = false;
		trophyWon[2] = false;
		trophyWon[3] = false;
		levelLocked[0] = false;
		levelLocked[1] = true;
		levelLocked[2] = true;
		levelLocked[3] = true;
		try {
			splashImage = Image.createImage("/bg/pre_splash_logo.png");
			preSplashImage = Image.createImage(ImagePaths.logoPath);
		}
		catch (Throwable t) {
		}

		// Titles and plain text lines are added with false and choices with true. On this menu
		// handleEvent reads code 0 as a standard run and 1 as a tournament.
		singlePlayerMenu = new BaseScreen(this);
		singlePlayerMenu.setCapacity(4);
		singlePlayerMenu.addItem("Single-player", false);
		singlePlayerMenu.addItem("Standard", true);
		singlePlayerMenu.addItem("Tournament", true);
		singlePlayerMenu.addItem("Back", true);
		singlePlayerMenu.setCyclic(true);

		multiplayerMenu = new BaseScreen(this);
		multiplayerMenu.setCapacity(4);
		multiplayerMenu.addItem("Multi-player", false);
		multiplayerMenu.addItem("Shared Device", true);
		multiplayerMenu.addItem("Bluetooth", true);
		multiplayerMenu.addItem("Back", true);
		multiplayerMenu.setCyclic(true);

		serverMenu = new BaseScreen(this);
		serverMenu.setCapacity(4);
		serverMenu.addItem("Multi-player", false);
		serverMenu.addItem("Start server", true);
		serverMenu.addItem("Find servers", true);
		serverMenu.addItem("Back", true);
		serverMenu.setCyclic(true);
		// handleEvent shows networkScreen for the hosting path after a game is chosen, and
		// serverBrowser for Find servers.
		networkScreen = new Server(this);
		serverBrowser = new ServerSearch(this);
		// Shown by pendingAction 8 when the link fails during the setup handshake.
		errorMenu = new BaseScreen(this);
		errorMenu.setCapacity(3);
		errorMenu.addItem("Connection error", false);
		errorMenu.addItem("Game aborted", false);
		errorMenu.addItem("Ok", true);
		errorMenu.setCyclic(false);

		chooseGameMenu = new BaseScreen(this);
		chooseGameMenu.setCapacity(4);
		chooseGameMenu.addItem("Choose game", false);
		chooseGameMenu.addItem("Lawn darts", true);
		chooseGameMenu.addItem("Crown darts", true);
		chooseGameMenu.addItem("Back", true);
		chooseGameMenu.setCyclic(true);

		aboutMenu = new BaseScreen(this);
		aboutMenu.setCapacity(8);
		aboutMenu.addItem("About", false);
		aboutMenu.addItem("3D Lawn Darts", false);
		aboutMenu.addItem("Version: 1.1.0", false);
		aboutMenu.addItem("Acme Games LLC", false);
		aboutMenu.addItem("For support email:", false);
		aboutMenu.addItem("support@", false);
		aboutMenu.addItem("games.example", false);
		aboutMenu.addItem("Back", true);
		aboutMenu.setCyclic(true);

		// Each time this menu is shown, updateMenuTitle resets its focus index.
		exitMenu = new BaseScreen(this);
		exitMenu.setCapacity(3);
		exitMenu.addItem("Exit?", false);
		exitMenu.addItem("Yes", true);
		exitMenu.addItem("No", true);
		exitMenu.setCyclic(true);

		// updateMenuTitle rewrites row 0 of this menu for a tournament.
		resumeMenu = new BaseScreen(this);
		resumeMenu.setCapacity(3);
		resumeMenu.addItem("Resume game?", false);
		resumeMenu.addItem("Yes", true);
		resumeMenu.addItem("No", true);
		resumeMenu.setCyclic(true);

		winMenu = new BaseScreen(this);
		winMenu.setCapacity(2);
		winMenu.addItem("You win!", false);
		winMenu.addItem("Ok", true);
		winMenu.setCyclic(true);

		loseMenu = new BaseScreen(this);
		loseMenu.setCapacity(2);
		loseMenu.addItem("You lose!", false);
		loseMenu.addItem("Ok", true);
		loseMenu.setCyclic(true);

		// The options layout is fixed from the capability flags on LawnDarts.instance as they are
		// now. Later changes to those flags do not reshape the menu.
		buildOptionsMenu();
		scoresMenu = new BaseScreen(this);
		scoresMenu.setCapacity(3);
		scoresMenu.addItem("High scores", true);
		scoresMenu.addItem("Trophies", true);
		scoresMenu.addItem("Back", true);
		scoresMenu.setCyclic(false);

		// A long, non-cyclic list of text lines that ends in a single Ok choice. handleEvent
		// returns to the main menu on its code 0.
		helpMenu = new BaseScreen(this);
		helpMenu.setCapacity(89);
		helpMenu.addItem("3D Lawn Darts", false);
		helpMenu.addItem("", false);
		helpMenu.addItem("Contents:", false);
		helpMenu.addItem("  How to play", false);
		helpMenu.addItem("  Modes of play", false);
		helpMenu.addItem("  Throwing darts", false);
		helpMenu.addItem("  Motion control", false);
		helpMenu.addItem("  Scoring", false);
		helpMenu.addItem("  Special darts", false);
		helpMenu.addItem("  Prizes!", false);
		helpMenu.addItem(" ", false);
		helpMenu.addItem("How to Play:", false);
		helpMenu.addItem("Start by selecting a game:", false);
		helpMenu.addItem("Lawn Darts or Crown Darts", false);
		helpMenu.addItem("Choose an avatar,", false);
		helpMenu.addItem("then select an outdoor ", false);
		helpMenu.addItem("level to throw in. The", false);
		helpMenu.addItem("more you play the more", false);
		helpMenu.addItem("you unlock!", false);
		helpMenu.addItem(" ", false);
		helpMenu.addItem("Modes of Play:", false);
		helpMenu.addItem("Standard - play the", false);
		helpMenu.addItem("Lawn, Forest, Ocean,", false);
		helpMenu.addItem("and Moon.", false);
		helpMenu.addItem("Tournament - face a", false);
		helpMenu.addItem("tougher opponent each", false);
		helpMenu.addItem("game!", false);
		helpMenu.addItem("Multiplayer - Play with", false);
		helpMenu.addItem("a friend on the same", false);
		helpMenu.addItem("device.", false);
		helpMenu.addItem(" ", false);
		helpMenu.addItem("Throwing darts:", false);
		helpMenu.addItem("Move left or right on", false);
		helpMenu.addItem("the control pad to aim.", false);
		helpMenu.addItem("Then press fire to", false);
		helpMenu.addItem("choose your power, and", false);
		helpMenu.addItem("press Fire again to toss!", false);
		helpMenu.addItem(" ", false);
		helpMenu.addItem("Motion Detection:", false);
		helpMenu.addItem("Tilt the device", false);
		helpMenu.addItem("left or right to aim.", false);
		helpMenu.addItem("Then press OK to", false);
		helpMenu.addItem("throw the dart.", false);
		helpMenu.addItem("Simply underhand", false);
		helpMenu.addItem("throw and watch your", false);
		helpMenu.addItem("dart fly!", false);
		helpMenu.addItem(" ", false);
		helpMenu.addItem("Scoring:", false);
		helpMenu.addItem("You get 1 point for a", false);
		helpMenu.addItem("dart within the outer", false);
		helpMenu.addItem("red ring, and 2 points", false);
		helpMenu.addItem("for the inner yellow", false);
		helpMenu.addItem("ring. In Crown Darts,", false);
		helpMenu.addItem("you only score with ", false);
		helpMenu.addItem("the darts closer to", false);
		helpMenu.addItem("the crown dart than", false);
		helpMenu.addItem("your opponent's darts.", false);
		helpMenu.addItem("Points, however, are", false);
		helpMenu.addItem("only tallied every 3", false);
		helpMenu.addItem("throws.", false);
		helpMenu.addItem(" ", false);
		helpMenu.addItem("Special Darts:", false);
		helpMenu.addItem("You start with a few", false);
		helpMenu.addItem("and earn more by scoring", false);
		helpMenu.addItem("big and trashing your", false);
		helpMenu.addItem("opponent's darts.", false);
		helpMenu.addItem("special darts include:", false);
		helpMenu.addItem(" ", false);
		helpMenu.addItem("Splitter - 3 darts for", false);
		helpMenu.addItem("the price of 1", false);
		helpMenu.addItem("Lasdart - Laser guided", false);
		helpMenu.addItem("for extreme accuracy", false);
		helpMenu.addItem("Magdart - Pull together", false);
		helpMenu.addItem("surrounding darts", false);
		helpMenu.addItem("Torcher - Starts on fire", false);
		helpMenu.addItem("and burns nearby darts", false);
		helpMenu.addItem("Bomber - Wipes out any", false);
		helpMenu.addItem("surrounding darts", false);
		helpMenu.addItem("Nucleart - Flattens every", false);
		helpMenu.addItem("dart in the yard", false);
		helpMenu.addItem("", false);
		helpMenu.addItem("Prizes:", false);
		helpMenu.addItem("Several trophies may be", false);
		helpMenu.addItem("won during the game.", false);
		helpMenu.addItem("Can you get all four?", false);
		helpMenu.addItem("Ok", true);
		helpMenu.setCyclic(false);

		highScoresScreen = new HighScores(this);
		noTrophiesMenu = new BaseScreen(this);
		noTrophiesMenu.setCapacity(2);
		noTrophiesMenu.addItem("No trophies won", false);
		noTrophiesMenu.addItem("Back", true);
		noTrophiesMenu.setCyclic(true);
		// Row 1 is rewritten by updateMenuTitle to the current round; for example, tournamentLevel
		// 2 shows "Level 3 of 20".
		tournamentMenu = new BaseScreen(this);
		tournamentMenu.setCapacity(3);
		tournamentMenu.addItem("Tournament", false);
		tournamentMenu.addItem("Level", false);
		tournamentMenu.addItem("Ok", true);
		tournamentMenu.setCyclic(false);
	}

	/**
	 * Built only when the splash sequence ends. handleEvent reads its codes 0 to 6 as
	 * Single-player, Multi-player, Options, Records, Help, About and Exit.
	 */
	private void buildMainMenu() {
		mainMenu = new BaseScreen(this);
		mainMenu.setCapacity(7);
		mainMenu.addItem("Single-player", true);
		mainMenu.addItem("Multi-player", true);
		mainMenu.addItem("Options", true);
		mainMenu.addItem("Records", true);
		mainMenu.addItem("Help", true);
		mainMenu.addItem("About", true);
		mainMenu.addItem("Exit", true, true);
		mainMenu.setCyclic(false);
	}

	/**
	 * Builds the options list from the device flags and records each row's index. It then pushes
	 * the stored settings through the setters, so the labels and settings agree. The motion row
	 * and the yes/no motion prompt exist only when LawnDarts.instance.audio is present; otherwise
	 * motionOn is forced off.
	 */
	private void buildOptionsMenu() {
		if (LawnDarts.instance.audio != null) {
			motionPromptMenu = new BaseScreen(this);
			motionPromptMenu.setCapacity(5);
			motionPromptMenu.addItem("Do you wish to", false);
			motionPromptMenu.addItem("use motion to", false);
			motionPromptMenu.addItem("throw your darts?", false);
			motionPromptMenu.addItem("No", true);
			motionPromptMenu.addItem("Yes", true);
			motionPromptMenu.setCyclic(false);
			optionsMenu = new BaseScreen(this);
			// Four rows are always present: Tutorials, Difficulty, Motion and Back. Sound and
			// Vibration add one each. Example with sound but no vibration: Sound 0, Tutorials 1,
			// Difficulty 2, Motion 3, Back 4.
			int capacity = 4;
			if (LawnDarts.instance.hasSound) {
				capacity++;
			}
			if (LawnDarts.instance.canVibrate) {
				capacity++;
			}
			optionsMenu.setCapacity(capacity);
			int index = 0;
			if (LawnDarts.instance.hasSound) {
				optionsMenu.addItem("Sound On", true);
				soundIndex = 0;
				index++;
			}
			if (LawnDarts.instance.canVibrate) {
				optionsMenu.addItem("Vibration On", true);
				vibrationIndex = index;
				index++;
			}
			optionsMenu.addItem("Tutorials On", true);
			tutorialsIndex = index;
			index++;
			optionsMenu.addItem("Easy Difficulty", true);
			difficultyIndex = index;
			index++;
			optionsMenu.addItem("Motion Enabled", true);
			motionIndex = index;
			optionsMenu.addItem("Back", true);
			optionsMenu.setCyclic(false);
			setMotionEnabled(LawnDarts.instance.motionOn);
		} else {
			optionsMenu = new BaseScreen(this);
			// The same layout without the motion row, so three rows are fixed.
			int capacity = 3;
			if (LawnDarts.instance.hasSound) {
				capacity++;
			}
			if (LawnDarts.instance.canVibrate) {
				capacity++;
			}
			optionsMenu.setCapacity(capacity);
			int index = 0;
			if (LawnDarts.instance.hasSound) {
				optionsMenu.addItem("Sound On", true);
				soundIndex = 0;
				index++;
			}
			if (LawnDarts.instance.canVibrate) {
				optionsMenu.addItem("Vibration On", true);
				vibrationIndex = index;
				index++;
			}
			optionsMenu.addItem("Tutorials On", true);
			tutorialsIndex = index;
			index++;
			optionsMenu.addItem("Easy Difficulty", true);
			difficultyIndex = index;
			optionsMenu.addItem("Back", true);
			optionsMenu.setCyclic(false);
			LawnDarts.instance.motionOn = false;
		}
		// These calls come after optionsMenu exists, so each setter also rewrites its row's label
		// to match the stored value.
		setSoundOn(LawnDarts.instance.soundOn);
		setVibrationOn(LawnDarts.instance.vibrateOn);
		setTutorialsOn(LawnDarts.instance.hintsOn);
		setHardDifficulty(LawnDarts.instance.hardDifficulty);
		// A failure in this call with the menu wav path and the audio/x-wav type is swallowed; the
		// menus are already built by then.
		try {
			LawnDarts.showText("/sounds/menu", "/sounds/menu.wav", "audio/x-wav");
		}
		catch (Throwable t) {
		}
	}

	/**
	 * Saves the high scores and closes the network pieces, nulling each one so a second call does
	 * nothing. A link already handed to the game by startGame has been dropped from socketThread
	 * and is not closed here.
	 */
	public final void releaseResources() {
		if (highScoresScreen != null) {
			highScoresScreen.save();
			highScoresScreen = null;
		}
		if (networkScreen != null) {
			networkScreen.close();
			networkScreen = null;
		}
		if (serverBrowser != null) {
			serverBrowser.release();
			serverBrowser = null;
		}
		if (socketThread != null) {
			socketThread.close();
			socketThread = null;
		}
	}

	/**
	 * Paints according to phase. When the screen is not running, an action is pending, or phase is
	 * 5, only the wait screen is drawn.
	 */
	public final void draw(Graphics g) {
		if (!running || (pendingAction != 0) || (phase == 5)) {
			LawnDarts.instance.drawPleaseWait(g);
		} else if (phase == 0) {
			if (splashImage != null) {
				// Source x offsets of the three animated letters under the logo; -1 hides a letter
				int prevY = -1;
				int centerY = -1;
				int nextY = -1;
				// Each letter steps through three 8-pixel-wide frames, 24 pixels apart on row 67
				// of the splash image, drawn at x 98, 90 and 82. The letters animate in one after
				// another and then out in the same order. Example: at phaseTime 620, prevY is 64
				// and centerY is 32, so two letters show. From 1700 on all three are -1 and only
				// the logo remains.
				if (phaseTime < 300) {
					// letters not shown yet
				}
				else if (phaseTime < 350) {
					prevY = 16;
				}
				else if (phaseTime < 400) {
					prevY = 40;
				}
				else if (phaseTime < 450) {
					prevY = 64;
				}
				else if (phaseTime < 600) {
					prevY = 64;
					centerY = 8;
				}
				else if (phaseTime < 650) {
					prevY = 64;
					centerY = 32;
				}
				else if (phaseTime < 700) {
					prevY = 64;
					centerY = 56;
				}
				else if (phaseTime < 850) {
					prevY = 64;
					centerY = 56;
					nextY = 0;
				}
				else if (phaseTime < 900) {
					prevY = 64;
					centerY = 56;
					nextY = 24;
				}
				else if (phaseTime < 1100) {
					prevY = 64;
					centerY = 56;
					nextY = 48;
				}
				else if (phaseTime < 1150) {
					prevY = 40;
					centerY = 56;
					nextY = 48;
				}
				else if (phaseTime < 1200) {
					prevY = 16;
					centerY = 56;
					nextY = 48;
				}
				else if (phaseTime < 1350) {
					centerY = 56;
					nextY = 48;
				}
				else if (phaseTime < 1400) {
					centerY = 32;
					nextY = 48;
				}
				else if (phaseTime < 1450) {
					centerY = 8;
					nextY = 48;
				}
				else if (phaseTime < 1600) {
					nextY = 48;
				}
				else if (phaseTime < 1650) {
					nextY = 24;
				}
				else if (phaseTime < 1700) {
					nextY = 0;
				}

				// The logo block is the top-left 222 by 67 area of the splash image, drawn onto a
				// white screen.
				LawnDarts.fillScreen(g, 0xffffff);
				int sx = 9;
				int sy = 126;
				int srcX = 0;
				int srcY = 0;
				int width = 222;
				int height = 67;
				LawnDarts.drawClippedImage(g, splashImage, sx, sy, srcX, srcY, width, height);
				sx = 82;
				sy = 169;
				srcX = nextY;
				srcY = 67;
				width = 8;
				height = 24;
				if (nextY != -1) {
					LawnDarts.drawClippedImage(g, splashImage, sx, sy, srcX, srcY, width, height);
				}
				sx = 90;
				srcX = centerY;
				if (centerY != -1) {
					LawnDarts.drawClippedImage(g, splashImage, sx, sy, srcX, srcY, width, height);
				}
				sx = 98;
				srcX = prevY;
				if (prevY != -1) {
					LawnDarts.drawClippedImage(g, splashImage, sx, sy, srcX, srcY, width, height);
				}
			}
			else if (preSplashImage != null) {
				LawnDarts.fillScreen(g, 0);
				g.drawImage(preSplashImage, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
			}
			else if (backgroundImage != null) {
				LawnDarts.fillScreen(g, 0);
				// Backgrounds wider than 320 are centred on 120,160; narrower ones hang from the
				// top centre.
				if (backgroundImage.getWidth() > 320) {
					g.drawImage(backgroundImage, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
				} else {
					g.drawImage(backgroundImage, 120, 0, Graphics.HCENTER | Graphics.TOP);
				}
			}
		} else if (phase == 1) {
			if (backgroundImage != null) {
				LawnDarts.fillScreen(g, 0);
				if (backgroundImage.getWidth() > 320) {
					g.drawImage(backgroundImage, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
				} else {
					g.drawImage(backgroundImage, 120, 0, Graphics.HCENTER | Graphics.TOP);
				}
			}
			// Menus draw around the origin, so the origin is moved to 120,160 and moved back
			// afterwards, leaving later drawing unshifted.
			g.translate(120, 160);
			if (currentMenu != null) {
				currentMenu.draw(g);
			}
			g.translate(-120, -160);
		} else if ((phase == 2) || (phase == 3) || (phase == 4)) {
			selectionList.paint(g);
		}
	}

	/**
	 * delta is capped at 100, so a single call advances the splash clock and carousel timers by at
	 * most that much. Any pending action runs first and forces phase 1, so the carousel branches
	 * below cannot fire the same step again; the action itself may then set a new phase.
	 */
	public final void onKey(int delta) {
		if (delta > 100) {
			delta = 100;
		}
		if (pendingAction != 0) {
			phase = 1;
			if (pendingAction == 1) {
				pendingAction = 0;
				LawnDarts.instance.quit();
				return;
			} else if (pendingAction == 2) {
				loadRecording();
			} else if (pendingAction == 3) {
				saveRecording();
			} else if (pendingAction == 4) {
				loadRoundState();
			} else if (pendingAction == 5) {
				saveRoundState();
			} else if (pendingAction == 6) {
				loadRoundWinner();
			} else if (pendingAction == 7) {
				saveRoundWinner();
			} else if (pendingAction == 8) {
				switchMenu(errorMenu);
				LawnDarts.instance.gameScreen.closeSession();
				LawnDarts.instance.gameScreen.resetState();
				pendingAction = 0;
			}
		}
		// The checks are chained, so at most one stage changes per step. Past 2000 the animated
		// logo is dropped; past 3000 the second logo is dropped and the menu background loaded;
		// past 4000 the main menu is built and shown.
		if (phase == 0) {
			phaseTime += delta;
			if ((phaseTime > 2000) && (splashImage != null)) {
				splashImage = null;
			} else if ((phaseTime > 3000) && (preSplashImage != null)) {
				preSplashImage = null;
				try {
					backgroundImage = Image.createImage(ImagePaths.menuPath);
				}
				catch (Throwable t) {
				}
			} else if (phaseTime > 4000) {
				buildMainMenu();
				currentMenu = mainMenu;
				updateMenuTitle(currentMenu);
				currentMenu.show();
				phase = 1;
			}
		} else if (phase == 1) {
			// A finished menu normally hands over to nextMenu. The exit and resume flags instead
			// leave no menu, and the resume flag also shows the version notice form.
			if (currentMenu != null) {
				currentMenu.update(delta);
				if (currentMenu.isFinished()) {
					if (exitRequested) {
						exitRequested = false;
						currentMenu = null;
					} else if (resumeRequested) {
						showVersionMismatch();
						resumeRequested = false;
						currentMenu = null;
					} else {
						currentMenu = nextMenu;
						if (currentMenu != null) {
							currentMenu.show();
						}
					}
				}
			}
		} else if (phase == 2) {
			selectionList.advance(delta);
			if (selectionTimer != -1) {
				selectionTimer += delta;
				if (selectionTimer > 1500) {
					// Mode 0 picks the computer opponent. Mode 3 moves from the red pick to the
					// blue pick and then to level select. The online modes queue their next
					// handshake step.
					if (gameMode == 0) {
						// Pick a random opponent different from the player's character
						selectedOpponents[1] = LawnDarts.instance.random.nextInt() % (characters.length - 1);
						if (selectedOpponents[1] < 0) {
							selectedOpponents[1] *= -1;
						}
						selectedOpponents[1] += selectedOpponents[0] + 1;
						selectedOpponents[1] %= characters.length;
						// A tournament skips level select: round 0 starts on the first level, and
						// the scene is dropped before the tournament screen shows.
						if (tournamentActive) {
							tournamentLevel = 0;
							selectedLevel = 0;
							LawnDarts.instance.renderer.renderer.detach();
							if (selectionList != null) {
								selectionList.dispose();
								selectionList = null;
							}
							phase = 1;
							switchMenu(tournamentMenu);
						} else {
							startLevelSelect();
						}
					} else if (gameMode == 3) {
						if (selectedPlayer == 0) {
							startSelection(1);
						} else {
							startLevelSelect();
						}
					} else if (gameMode == 5) {
						pendingAction = 3;
					} else if (gameMode == 13) {
						pendingAction = 5;
					}
				}
			}
		} else if (phase == 3) {
			selectionList.advance(delta);
			if (selectionTimer != -1) {
				selectionTimer += delta;
				// Camera swoops towards the chosen level along a cosine curve
				int cameraStep = FixedMath.cos(205887 + FixedMath.multiply(FixedMath.decimalWeight(1000 - selectionTimer),
						205887)) / 2 + FixedMath.decimalWeight(500);
				cameraPos.set(0, FixedMath.decimalWeight(900), FixedMath.decimalWeight(900) / 3);
				cameraTarget.set(0, FixedMath.decimalWeight(500), FixedMath.decimalWeight(200) / 3);
				cameraOffset.set(0, -FixedMath.decimalWeight(900), -FixedMath.decimalWeight(900) / 3);
				FixedMath.subtract(cameraTemp, cameraPos, cameraTarget);
				FixedMath.scaleBy(cameraTemp, cameraStep);
				FixedMath.accumulate(cameraTemp, cameraTarget);
				selectionList.camera.lookAt(cameraTemp, cameraOffset, FixedMath.UNIT_Z);
				// Past 1000 the offline modes start the game. The host instead queues reading the
				// joiner's character, which it needs before it sends the level.
				if (selectionTimer > 1000) {
					LawnDarts.instance.renderer.renderer.detach();
					if ((gameMode == 0) || (gameMode == 3)) {
						startGame(true);
					} else if (gameMode == 13) {
						pendingAction = 6;
					}
				}
			}
		} else if (phase == 4) {
			selectionList.advance(delta);
		}
	}

	/**
	 * Marks the screen running, asks the carousel to repaint and brings back a pending version
	 * notice form. The menu background is reloaded only once the splash logos are gone, because
	 * onExit discards it.
	 */
	public final void onEnter() {
		running = true;
		if (selectionList != null) {
			selectionList.needsRepaint = true;
		}
		if (pendingDisplay != null) {
			host.display.setCurrent(pendingDisplay);
		}
		if (preSplashImage == null) {
			try {
				backgroundImage = Image.createImage(ImagePaths.menuPath);
			}
			catch (Throwable t) {
			}
		}
		try {
			Thread.sleep(100);
		}
		catch (InterruptedException e) {
		}
	}

	/**
	 * Stops real drawing and drops the background image, which onEnter loads again.
	 */
	public final void onExit() {
		running = false;
		backgroundImage = null;
		try {
			Thread.sleep(100);
		}
		catch (InterruptedException e) {
		}
		try {
			Thread.sleep(100);
		}
		catch (InterruptedException e) {
		}
	}

	/**
	 * A form shown over this screen, or null. While it is set, any command closes it, and onEnter
	 * shows it again.
	 */
	public Displayable pendingDisplay;

	/**
	 * Puts up a plain form whose Back command is routed to commandAction.
	 */
	private void showVersionMismatch() {
		pendingDisplay = new Form("Lawn Darts");
		((Form) pendingDisplay).append("Your version of Lawn Darts is different from the one you are connecting to.  Please upgrade to the latest version of Lawn Darts");
		pendingDisplay.addCommand(backCommand);
		pendingDisplay.setCommandListener(this);
		host.display.setCurrent(pendingDisplay);
	}

	/**
	 * Hands the display back to the host canvas and returns to the main menu.
	 */
	private void dismissAlert() {
		pendingDisplay = null;
		host.display.setCurrent(host);
		showMenu(mainMenu);
	}

	// Key codes: 8 fire, 2 and 5 spin the selection, 2002 back
	public final void onPointerPress(int keyCode) {
		// Outside the menus only the carousels react, and only while waiting for a pick. In phase
		// 1 the key goes to the current menu, and a back key the menu does not handle returns to
		// the main menu.
		if (phase != 1) {
			if ((phase == 2) && (selectionTimer == -1)) {
				if (keyCode == 8) {
					// Fire is accepted only on a disc with exactly one child. Discs given a
					// padlock have two, so the first player's character cannot be picked again.
					if (selectionList.discs[selectionList.currentIndex].childCount == 1) {
						LawnDarts.setFlag("/sounds/menu", false);
						FigureSprite figure = (FigureSprite)selectionList.discs[selectionList.currentIndex].getChild(0);
						figure.play(2, false);
						// Setting the timer to 0 ends key handling for this carousel, since this
						// branch needs -1, and starts the countdown in onKey.
						selectionTimer = 0;
						selectedOpponents[selectedPlayer] = selectionList.currentIndex;
					}
				} else if (keyCode == 2) {
					// After a spin only the disc now in front plays animation 0 on loop, and every
					// other figure releases its posture.
					selectionList.spinBy(1);
					for (int index = 0; index < selectionList.discs.length; ++index) {
						FigureSprite figure = (FigureSprite)selectionList.discs[index].getChild(0);
						if (index == selectionList.currentIndex) {
							figure.play(0, true);
						} else {
							figure.releasePosture();
						}
					}
				} else if (keyCode == 5) {
					selectionList.spinBy(-1);
					for (int index = 0; index < selectionList.discs.length; ++index) {
						FigureSprite figure = (FigureSprite)selectionList.discs[index].getChild(0);
						if (index == selectionList.currentIndex) {
							figure.play(0, true);
						} else {
							figure.releasePosture();
						}
					}
				} else if (keyCode == 2002) {
					phase = 1;
					switchMenu(mainMenu);
				}
			} else if ((phase == 3) && (selectionTimer == -1)) {
				if (keyCode == 8) {
					// Padlocked levels have two children, so fire is ignored on a locked level.
					if (selectionList.discs[selectionList.currentIndex].childCount == 1) {
						LawnDarts.setFlag("/sounds/menu", false);
						selectionTimer = 0;
						selectedLevel = selectionList.currentIndex;
					}
				} else if (keyCode == 2) {
					selectionList.spinBy(1);
				} else if (keyCode == 5) {
					selectionList.spinBy(-1);
				} else if (keyCode == 2002) {
					phase = 1;
					switchMenu(mainMenu);
				}
			} else if (phase == 4) {
				// Nothing is picked on the trophy carousel: fire and back both leave it.
				if ((keyCode == 8) || (keyCode == 2002)) {
					phase = 1;
					switchMenu(mainMenu);
				} else if (keyCode == 2) {
					selectionList.spinBy(1);
				} else if (keyCode == 5) {
					selectionList.spinBy(-1);
				}
			}
		} else if ((currentMenu != null) && (!currentMenu.handleKey(keyCode)) && (keyCode == 2002)) {
			showMenu(mainMenu);
		}
	}

	public final void onPointerRelease(int keyCode) {
	}

	/**
	 * Closes the version notice form if one is up; otherwise any command acts as the back key
	 * 2002.
	 */
	public final void commandAction(Command command, Displayable displayable) {
		if (pendingDisplay != null) {
			dismissAlert();
		} else {
			onPointerPress(2002);
		}
	}

	/**
	 * Reacts to a choice by comparing the reporting menu with each field. It moves on with
	 * showMenu, which plays the dismiss transition, or switchMenu, which switches at once. A menu
	 * not listed here returns to the main menu.
	 */
	public final void handleEvent(BaseScreen component, int eventCode) {
		LawnDarts.setFlag("/sounds/menu", false);
		if (component == mainMenu) {
			if (eventCode == 0) {
				gameMode = 0;
				// A loaded game or a tournament in progress leads to the resume prompt first.
				// Otherwise the motion prompt comes first when motion is on.
				if ((LawnDarts.instance.gameScreen.isLoaded()) || (tournamentLevel > 0)) {
					showMenu(resumeMenu);
				} else if (LawnDarts.instance.motionOn) {
					showMenu(motionPromptMenu);
				} else {
					showMenu(singlePlayerMenu);
				}
			} else if (eventCode == 1) {
				gameMode = 1;
				if ((LawnDarts.instance.gameScreen.isLoaded()) || (tournamentLevel > 0)) {
					showMenu(resumeMenu);
				} else if (LawnDarts.instance.motionOn) {
					showMenu(motionPromptMenu);
				} else {
					showMenu(multiplayerMenu);
				}
			} else if (eventCode == 2) {
				showMenu(optionsMenu);
			} else if (eventCode == 3) {
				showMenu(scoresMenu);
			} else if (eventCode == 4) {
				showMenu(helpMenu);
			} else if (eventCode == 5) {
				showMenu(aboutMenu);
			} else if (eventCode == 6) {
				showMenu(exitMenu);
			}
		} else if (component == singlePlayerMenu) {
			if (eventCode == 0) {
				gameMode = 0;
				tournamentActive = false;
				tournamentLevel = 0;
				showMenu(chooseGameMenu);
			} else if (eventCode == 1) {
				gameMode = 0;
				tournamentActive = true;
				tournamentLevel = 0;
				showMenu(chooseGameMenu);
			} else {
				showMenu(mainMenu);
			}
		} else if (component == multiplayerMenu) {
			if (eventCode == 0) {
				gameMode = 3;
				tournamentActive = false;
				tournamentLevel = 0;
				showMenu(chooseGameMenu);
			} else if (eventCode == 1) {
				showMenu(serverMenu);
			} else {
				showMenu(mainMenu);
			}
		} else if (component == serverMenu) {
			if (eventCode == 0) {
				gameMode = 13;
				tournamentActive = false;
				tournamentLevel = 0;
				showMenu(chooseGameMenu);
			} else if (eventCode == 1) {
				gameMode = 5;
				tournamentActive = false;
				tournamentLevel = 0;
				showMenu(serverBrowser);
			} else {
				showMenu(mainMenu);
			}
		} else if (component == chooseGameMenu) {
			// Lawn darts sets selectedDifficulty to 0 and Crown darts to 2. The value goes to the
			// game and decides which champion trophy a Moon win earns.
			if (eventCode == 0) {
				selectedDifficulty = 0;
			} else if (eventCode == 1) {
				selectedDifficulty = 2;
			} else if (eventCode == 2) {
				showMenu(mainMenu);
				return;
			}
			// switchMenu leaves the main menu current behind the carousel, so leaving the carousel
			// resumes it. The host goes to the network screen instead.
			if (gameMode != 13) {
				startSelection(0);
				switchMenu(mainMenu);
			} else {
				showMenu(networkScreen);
			}
		} else if (component == motionPromptMenu) {
			// Code 0 turns motion off and code 1 turns it on through audio, without changing
			// motionOn. Both lead back to the submenu for the current mode.
			if (eventCode == 0) {
				if (LawnDarts.instance.audio != null) {
					LawnDarts.instance.audio.disableMotion();
				}
			} else if (eventCode == 1) {
				if (LawnDarts.instance.audio != null) {
					LawnDarts.instance.audio.enableMotion();
				}
			}
			if ((eventCode == 1) && (LawnDarts.instance.audio != null)) {
				if (gameMode == 0) {
					showMenu(singlePlayerMenu);
				} else {
					showMenu(multiplayerMenu);
				}
			} else if (gameMode == 0) {
				showMenu(singlePlayerMenu);
			} else {
				showMenu(multiplayerMenu);
			}
		} else if (component == exitMenu) {
			// Quitting is queued rather than done here, so onKey runs it and draw shows the wait
			// screen until then.
			if (eventCode == 0) {
				pendingAction = 1;
			} else {
				showMenu(mainMenu);
			}
		} else if (component == resumeMenu) {
			if (eventCode == 0) {
				if (LawnDarts.instance.gameScreen.isLoaded()) {
					switchMenu(mainMenu);
					// Motion is wanted if audio reports state 2, or, for any mode other than 0, if
					// the other phone sent it. The mask 5 is nonzero for modes 1, 3, 5 and 13.
					boolean motionWanted = (LawnDarts.instance.audio != null) &&
							(LawnDarts.instance.audio.getMotionState() == 2);
					if ((gameMode & 5) > 0) {
						motionWanted |= motionEnabledFlag;
					}
					LawnDarts.instance.gameScreen.lightWind = motionWanted;
					host.setScreen(LawnDarts.instance.gameScreen);
				} else {
					// With no loaded game this continues a tournament restored from saved state.
					// showRoundResultScreen increments the level again, so the same round returns.
					// Example: a restored 3 becomes 2, then 3 again; selectedLevel is 3 modulo 4,
					// which is 3, and the screen reads "Level 4 of 20".
					tournamentLevel--;
					showRoundResultScreen();
				}
			} else {
				if (gameMode == 0) {
					if (LawnDarts.instance.motionOn) {
						showMenu(motionPromptMenu);
					} else {
						showMenu(singlePlayerMenu);
					}
				} else if (LawnDarts.instance.motionOn) {
					showMenu(motionPromptMenu);
				} else {
					showMenu(multiplayerMenu);
				}
			}
		} else if (component == optionsMenu) {
			// Event codes are compared against the indices recorded in buildOptionsMenu, not fixed
			// numbers, because the row layout depends on hasSound and canVibrate.
			if (eventCode == soundIndex) {
				setSoundOn(!LawnDarts.instance.soundOn);
			} else if (eventCode == vibrationIndex) {
				setVibrationOn(!LawnDarts.instance.vibrateOn);
			} else if (eventCode == tutorialsIndex) {
				setTutorialsOn(!LawnDarts.instance.hintsOn);
			} else if (eventCode == difficultyIndex) {
				setHardDifficulty(!LawnDarts.instance.hardDifficulty);
			} else if ((LawnDarts.instance.audio != null) && (eventCode == motionIndex)) {
				// A code that matches no recorded row, Back included, returns to the main menu.
				setMotionEnabled(!LawnDarts.instance.motionOn);
			} else {
				showMenu(mainMenu);
			}
		} else if (component == scoresMenu) {
			if (eventCode == 0) {
				showMenu(highScoresScreen);
			} else if (eventCode == 1) {
				// The trophy carousel opens only if at least one trophy is won, because it builds
				// one disc per won trophy.
				boolean trophyEarned = false;
				for (int index = 0; index < 4; ++index) {
					trophyEarned |= trophyWon[index];
				}
				if (trophyEarned) {
					showTrophies();
				} else {
					showMenu(noTrophiesMenu);
				}
			} else {
				showMenu(mainMenu);
			}
		} else if (component == helpMenu) {
			if (eventCode == 0) {
				showMenu(mainMenu);
			}
		} else if (component == tournamentMenu) {
			// Any choice starts the round. Only round 0 counts as a new session, so tutorials and
			// the result flags reset only then.
			startGame(tournamentLevel == 0);
		} else if ((component == winMenu) || (component == loseMenu)) {
			// A single-player win before the last level unlocks and starts the next level without
			// a tutorial. Example: winning on level 1 sets selectedLevel to 2, clears
			// levelLocked[2] and calls startGame(false). Otherwise a trophy leads to the trophy
			// carousel, a new high score to the score table, and anything else to the main menu.
			if ((component == winMenu) && (gameMode == 0) && (selectedLevel < levels.length - 1)) {
				selectedLevel++;
				levelLocked[selectedLevel] = false;
				startGame(false);
			} else if (tournamentWon) {
				showTrophies();
			} else if (trophyAwarded) {
				showMenu(highScoresScreen);
			} else {
				showMenu(mainMenu);
			}
		} else {
			showMenu(mainMenu);
		}
	}

	/**
	 * Handshake, joiner (mode 5): wait for the host's setup (2), pick a character, send it (3),
	 * then wait for the level (4) and start. Host (mode 13): pick a character, send the setup (5),
	 * pick a level, wait for the joiner's character (6), then send the level and start (7).
	 */
	public final void joinMatch(StreamLink stream) {
		socketThread = new SocketThread(stream, 128);
		gameMode = 5;
		pendingAction = 2;
	}

	public final void hostMatch(StreamLink stream) {
		socketThread = new SocketThread(stream, 128);
		gameMode = 13;
		startSelection(0);
	}

	private void loadRecording() {
		// This is a poll. With nothing pending, pendingAction stays at 2 and is retried on the
		// next onKey, while draw shows the wait screen, until the link fails.
		if (socketThread.getPendingSize() > 0) {
			DataInputStream input = socketThread.input;
			try {
				selectedDifficulty = input.readByte();
				selectedOpponents[0] = input.readByte();
				motionEnabledFlag = (input.readByte() > 0);
			}
			catch (IOException e) {
			}
			// Values from the link are range-checked: a difficulty outside 0 to 3 becomes 0 and a
			// bad character becomes 1. If a read throws, fields read before the failure keep their
			// values and are still checked.
			if ((selectedDifficulty < 0) || (selectedDifficulty >= 4)) {
				selectedDifficulty = 0;
			}
			if ((selectedOpponents[0] < 0) || (selectedOpponents[0] >= characters.length)) {
				selectedOpponents[0] = 1;
			}
			// The joiner picks second, with the host's character padlocked.
			startSelection(1);
			socketThread.notifyReader();
			pendingAction = 0;
		} else if (socketThread.failed) {
			// The other phone is gone: the connection error is shown instead of waiting on.
			socketThread.close();
			pendingAction = 8;
		}
	}

	private void saveRecording() {
		// Sends the joiner's character and a constant 1 where the host's reader expects the motion
		// byte, then moves on to waiting for the level.
		socketThread.beginWrite(2);
		DataOutputStream output = socketThread.output;
		try {
			output.writeByte(selectedOpponents[1]);
			output.writeByte(1);
		}
		catch (IOException e) {
		}
		socketThread.flushOutput();
		pendingAction = 4;
	}

	/**
	 * The joiner waits for the level byte, falls back to level 0 for a bad index, then starts the
	 * game.
	 */
	private void loadRoundState() {
		if (socketThread.getPendingSize() > 0) {
			DataInputStream input = socketThread.input;
			try {
				selectedLevel = input.readByte();
			}
			catch (IOException e) {
			}
			if ((selectedLevel < 0) || (selectedLevel >= levels.length)) {
				selectedLevel = 0;
			}
			socketThread.notifyReader();
			startGame(true);
			pendingAction = 0;
		} else if (socketThread.failed) {
			socketThread.close();
			pendingAction = 8;
		}
	}

	/**
	 * Sends difficulty, the host's character and a 1 in the motion position, matching the three
	 * reads in loadRecording. It moves on to level select without waiting for a reply.
	 */
	private void saveRoundState() {
		socketThread.beginWrite(3);
		DataOutputStream output = socketThread.output;
		try {
			output.writeByte(selectedDifficulty);
			output.writeByte(selectedOpponents[0]);
			output.writeByte(1);
		}
		catch (IOException e) {
		}
		startLevelSelect();
		socketThread.flushOutput();
		pendingAction = 0;
	}

	/**
	 * The host waits for the joiner's character and motion byte, then queues sending the level.
	 */
	private void loadRoundWinner() {
		if (socketThread.getPendingSize() > 0) {
			DataInputStream input = socketThread.input;
			try {
				selectedOpponents[1] = input.readByte();
				motionEnabledFlag = (input.readByte() > 0);
			}
			catch (IOException e) {
			}
			if ((selectedOpponents[1] < 0) || (selectedOpponents[1] >= characters.length)) {
				selectedOpponents[1] = 1;
			}
			socketThread.notifyReader();
			pendingAction = 7;
		} else if (socketThread.failed) {
			socketThread.close();
			pendingAction = 8;
		}
	}

	/**
	 * Sends the single level byte that loadRoundState reads, then starts the host's game.
	 */
	private void saveRoundWinner() {
		socketThread.beginWrite(1);
		DataOutputStream output = socketThread.output;
		try {
			output.writeByte(selectedLevel);
		}
		catch (IOException e) {
		}
		socketThread.flushOutput();
		startGame(true);
		pendingAction = 0;
	}

	/**
	 * Writes settings and progress in the exact order loadState reads them back: six flag bytes;
	 * four ints for tournament round, difficulty and the two characters; and seven bytes for the
	 * locks on levels 1 to 3 and the four trophies, 29 bytes in all. The round is stored only
	 * while a tournament game is loaded; otherwise 0.
	 */
	public final void saveState(DataOutputStream output) throws IOException {
		output.writeByte(LawnDarts.instance.soundOn ? 1 : 0);
		output.writeByte(LawnDarts.instance.vibrateOn ? 1 : 0);
		output.writeByte(LawnDarts.instance.hintsOn ? 1 : 0);
		output.writeByte(LawnDarts.instance.hardDifficulty ? 1 : 0);
		output.writeByte(LawnDarts.instance.motionOn ? 1 : 0);
		output.writeByte(LawnDarts.instance.debugMode ? 1 : 0);
		output.writeInt((LawnDarts.instance.gameScreen.isLoaded() && tournamentActive) ? tournamentLevel : 0);
		output.writeInt(selectedDifficulty);
		output.writeInt(selectedOpponents[0]);
		output.writeInt(selectedOpponents[1]);
		output.writeByte(levelLocked[1] ? 1 : 0);
		output.writeByte(levelLocked[2] ? 1 : 0);
		output.writeByte(levelLocked[3] ? 1 : 0);
		output.writeByte(trophyWon[0] ? 1 : 0);
		output.writeByte(trophyWon[1] ? 1 : 0);
		output.writeByte(trophyWon[2] ? 1 : 0);
		output.writeByte(trophyWon[3] ? 1 : 0);
	}

	/**
	 * Reads the saveState layout through the setters, so device limits and labels apply. A round
	 * from 1 to 19 revives the tournament; any other value, 0 included, clears it.
	 */
	public final void loadState(DataInputStream input) throws IOException {
		setSoundOn(input.readByte() != 0);
		setVibrationOn(input.readByte() != 0);
		setTutorialsOn(input.readByte() != 0);
		setHardDifficulty(input.readByte() != 0);
		setMotionEnabled(input.readByte() != 0);
		// debug flag is stored but ignored on load
		input.readByte();
		tournamentLevel = input.readInt();
		if ((tournamentLevel > 0) && (tournamentLevel < tournamentLength)) {
			tournamentActive = true;
		} else {
			tournamentLevel = 0;
		}
		// An out-of-range difficulty becomes 0 and an out-of-range character becomes 1, the same
		// rules as for network bytes.
		selectedDifficulty = input.readInt();
		if ((selectedDifficulty < 0) || (selectedDifficulty >= 4)) {
			selectedDifficulty = 0;
		}
		selectedOpponents[0] = input.readInt();
		if ((selectedOpponents[0] < 0) || (selectedOpponents[0] >= characters.length)) {
			selectedOpponents[0] = 1;
		}
		selectedOpponents[1] = input.readInt();
		if ((selectedOpponents[1] < 0) || (selectedOpponents[1] >= characters.length)) {
			selectedOpponents[1] = 1;
		}
		levelLocked[1] = input.readByte() != 0;
		levelLocked[2] = input.readByte() != 0;
		levelLocked[3] = input.readByte() != 0;
		trophyWon[0] = input.readByte() != 0;
		trophyWon[1] = input.readByte() != 0;
		trophyWon[2] = input.readByte() != 0;
		trophyWon[3] = input.readByte() != 0;
	}

	private void setSoundOn(boolean isOn) {
		// Without hasSound the row does not exist, and sound is always stored as off whatever was
		// asked.
		if (LawnDarts.instance.hasSound) {
			if (optionsMenu != null) {
				if (isOn) {
					optionsMenu.setItemText(soundIndex, "Sound On");
				} else {
					optionsMenu.setItemText(soundIndex, "Sound Off");
				}
			}
		} else {
			isOn = false;
		}
		// The sound choice is kept in soundOn and mirrored into both settings flags.
		LawnDarts.instance.soundOn = isOn;
		LawnDarts.instance.settings.midiEnabled = isOn;
		LawnDarts.instance.settings.sfxEnabled = isOn;
	}

	/**
	 * Without canVibrate the choice is stored as off and no label is touched, since the row does
	 * not exist.
	 */
	private void setVibrationOn(boolean isOn) {
		if (LawnDarts.instance.canVibrate) {
			if (optionsMenu != null) {
				if (isOn) {
					optionsMenu.setItemText(vibrationIndex, "Vibration On");
				} else {
					optionsMenu.setItemText(vibrationIndex, "Vibration Off");
				}
			}
		} else {
			isOn = false;
		}
		// The vibration choice is kept in vibrateOn.
		LawnDarts.instance.vibrateOn = isOn;
	}

	/**
	 * Every device has a tutorials row, so this always stores the value and relabels whenever the
	 * menu exists.
	 */
	private void setTutorialsOn(boolean isOn) {
		if (optionsMenu != null) {
			if (isOn) {
				optionsMenu.setItemText(tutorialsIndex, "Tutorials On");
			} else {
				optionsMenu.setItemText(tutorialsIndex, "Tutorials Off");
			}
		}
		LawnDarts.instance.hintsOn = isOn;
	}

	/**
	 * Only the label and hardDifficulty change; selectedDifficulty comes from the game chosen in
	 * chooseGameMenu.
	 */
	private void setHardDifficulty(boolean isOn) {
		if (optionsMenu != null) {
			if (isOn) {
				optionsMenu.setItemText(difficultyIndex, "Hard Difficulty");
			} else {
				optionsMenu.setItemText(difficultyIndex, "Easy Difficulty");
			}
		}
		// The difficulty choice is kept in hardDifficulty.
		LawnDarts.instance.hardDifficulty = isOn;
	}

	/**
	 * Without audio this does nothing at all, so motionOn keeps its value; buildOptionsMenu sets
	 * it to false in that case.
	 */
	private void setMotionEnabled(boolean isOn) {
		if (LawnDarts.instance.audio != null) {
			// The motion choice is kept in motionOn and only changes when audio exists.
			LawnDarts.instance.motionOn = isOn;
			if (isOn) {
				if (optionsMenu != null) {
					optionsMenu.setItemText(motionIndex, "Motion Enabled");
				}
				if (LawnDarts.instance.audio != null) {
					LawnDarts.instance.audio.enableMotion();
				}
			} else {
				if (optionsMenu != null) {
					optionsMenu.setItemText(motionIndex, "Motion Disabled");
				}
				if (LawnDarts.instance.audio != null) {
					LawnDarts.instance.audio.disableMotion();
				}
			}
		}
	}

	/**
	 * Adjusts a menu's text right before it shows: exitMenu's focus goes back to 0, the tournament
	 * screen counts rounds from 1, and the resume prompt names a tournament or a game.
	 */
	private void updateMenuTitle(BaseScreen component) {
		if (component == exitMenu) {
			exitMenu.focusIndex = 0;
		} else if (component == tournamentMenu) {
			tournamentMenu.setItemText(1, "Level " + (tournamentLevel + 1) + " of " + tournamentLength);
		} else if (component == resumeMenu) {
			if (tournamentActive) {
				resumeMenu.setItemText(0, "Resume tournament?");
			} else {
				resumeMenu.setItemText(0, "Resume game?");
			}
		}
	}

	/**
	 * showMenu dismisses the current menu and defers the change until it reports finished. With no
	 * current menu it shows the new one at once.
	 */
	private void showMenu(BaseScreen component) {
		updateMenuTitle(component);
		if (currentMenu != null) {
			currentMenu.dismiss();
			nextMenu = component;
		} else if (component != null) {
			currentMenu = component;
			currentMenu.show();
		}
	}

	/**
	 * switchMenu closes the current menu and resumes the new one immediately, without the dismiss
	 * transition.
	 */
	private void switchMenu(BaseScreen component) {
		updateMenuTitle(component);
		if (currentMenu != null) {
			currentMenu.close();
		}
		currentMenu = component;
		if (currentMenu != null) {
			currentMenu.resume();
		}
	}

	/**
	 * Sets up the character carousel for player 0 (red) or player 1 (blue). The scene is made on
	 * first use, after resetting the game screen and installing a new SceneRenderer with shift 5.
	 * selectionTimer is left at -1 so onPointerPress accepts a pick.
	 */
	private void startSelection(int playerNumber) {
		phase = 2;
		selectedPlayer = playerNumber;
		Scene renderer = LawnDarts.instance.renderer;
		if (selectionList == null) {
			LawnDarts.instance.gameScreen.resetState();
			renderer.renderer = new SceneRenderer(renderer);
			renderer.renderer.shift = 5;
			selectionList = new DiskScene(renderer, null, true);
		}
		selectionList.setView(FixedMath.decimalWeight(100), FixedMath.decimalWeight(2500), FixedMath.decimalWeight(900));
		if (playerNumber == 0) {
			selectionList.highlightColor = 0xff0000;
			selectionList.title = "Choose Red Character";
		} else {
			selectionList.highlightColor = 0x3f3fff;
			selectionList.title = "Choose Blue Character";
		}
		selectionList.setAutoRotate(false);
		selectionList.createDiscs(characters.length);
		try {
			FigureSprite figure = null;
			SpriteEntity sprite = null;
			// The padlock sprite is queued before any disc places it by path.
			loadPadlockSprite();
			for (int index = 0; index < characters.length; ++index) {
				TurnController.loadAvatarModels(characters[index][0], false);
				figure = new FigureSprite(renderer);
				TurnController.applyAvatarModels(characters[index][0], figure, null, null);
				selectionList.discs[index].addChild(figure);
				selectionList.labels[index] = characters[index][1];
				// The second player cannot take the first player's character
				if ((playerNumber == 1) && (index == selectedOpponents[0])) {
					sprite = new SpriteEntity(renderer);
					sprite.placeSprite(FixedMath.decimalWeight(100), FixedMath.decimalWeight(100), false, "/sprites/padlock");
					sprite.setMirrored(true);
					selectionList.discs[index].addChild(sprite);
				}
			}
		}
		catch (Throwable t) {
		}
		selectionList.setLandscape(false);
		selectionList.arrangeDiscs();
		for (int index = 0; index < selectionList.discs.length; ++index) {
			FigureSprite figure = (FigureSprite)selectionList.discs[index].getChild(0);
			figure.setLit(true);
			if (index == selectionList.currentIndex) {
				figure.play(0, true);
			} else {
				figure.releasePosture();
			}
		}
		// The blue player starts with the cursor on the red player's character, and animation 0
		// moves to that disc.
		if (playerNumber == 1) {
			selectionList.selectDisc(selectedOpponents[0]);
			for (int index = 0; index < selectionList.discs.length; ++index) {
				FigureSprite figure = (FigureSprite)selectionList.discs[index].getChild(0);
				if (index == selectionList.currentIndex) {
					figure.play(0, true);
				} else {
					figure.releasePosture();
				}
			}
		}
		selectionTimer = -1;
	}

	/**
	 * Reuses the character-select scene for the levels, auto-rotating and in landscape. Locked
	 * levels get a padlock, so fire ignores them.
	 */
	private void startLevelSelect() {
		phase = 3;
		Scene renderer = LawnDarts.instance.renderer;
		selectionList.setView(FixedMath.decimalWeight(25), FixedMath.decimalWeight(2500), FixedMath.decimalWeight(900));
		selectionList.title = "Choose Level";
		selectionList.highlightColor = 0xff0000;
		selectionList.setAutoRotate(true);
		selectionList.createDiscs(levels.length);
		try {
			FigureSprite figure = null;
			SpriteEntity sprite = null;
			loadPadlockSprite();
			for (int index = 0; index < levels.length; ++index) {
				DartGameScreen.loadLevelAssets(levels[index][0], true);
				figure = new FigureSprite(renderer);
				DartGameScreen.applyLevelAssets(levels[index][0], true, figure);
				selectionList.discs[index].addChild(figure);
				selectionList.labels[index] = levels[index][1];
				selectionList.altLabels[index] = levels[index][2];
				if (levelLocked[index]) {
					sprite = new SpriteEntity(renderer);
					sprite.placeSprite(FixedMath.decimalWeight(100), FixedMath.decimalWeight(100), false, "/sprites/padlock");
					sprite.setMirrored(true);
					selectionList.discs[index].addChild(sprite);
				}
			}
		}
		catch (Throwable t) {
		}
		selectionList.setLandscape(true);
		selectionList.arrangeDiscs();
		selectionTimer = -1;
	}

	/**
	 * Builds one disc per won trophy. Example: with trophies 0 and 2 won, trophyCount is 2. Disc 0
	 * gets model 0; for disc 1, modelIndex moves to 1, which is unwon and skipped, and lands on 2.
	 */
	private void showTrophies() {
		phase = 4;
		Scene renderer = LawnDarts.instance.renderer;
		if (selectionList == null) {
			LawnDarts.instance.gameScreen.resetState();
			renderer.renderer = new SceneRenderer(renderer);
			renderer.renderer.shift = 5;
			selectionList = new DiskScene(renderer, null, true);
		}
		selectionList.setView(FixedMath.decimalWeight(100), FixedMath.decimalWeight(2500), FixedMath.decimalWeight(900));
		selectionList.title = "Trophies";
		selectionList.highlightColor = 0xff0000;
		selectionList.setAutoRotate(true);
		int trophyCount = 0;
		for (int index = 0; index < 4; ++index) {
			if (trophyWon[index]) {
				++trophyCount;
			}
		}
		selectionList.createDiscs(trophyCount);
		FigureSprite figure = null;
		try {
			int modelIndex = -1;
			for (int index = 0; index < trophyCount; ++index) {
				modelIndex++;
				while ((modelIndex < 4) && (!trophyWon[modelIndex])) {
					++modelIndex;
				}
				LawnDarts.showDialogQueued(trophies[modelIndex][0], false);
				figure = new FigureSprite(renderer);
				figure.loadFigure(trophies[modelIndex][0]);
				figure.setLit(true);
				selectionList.discs[index].addChild(figure);
				selectionList.labels[index] = trophies[modelIndex][1];
			}
		}
		catch (IOException e) {
		}
		selectionList.setLandscape(false);
		selectionList.arrangeDiscs();
		selectionTimer = -1;
	}

	private static void loadPadlockSprite() throws IOException {
		LawnDarts.drawSpriteQueued("/sprites/padlock", 4, 4, 11, 1, "/textures/textures1",
				256, 256);
	}

	/**
	 * Hands off to the game screen. It drops the background, clears the result flags on a new
	 * session and turns tutorials on only for a new session with hints on. It tears down the
	 * carousel and leaves the main menu current for when play returns here.
	 */
	private void startGame(boolean newSession) {
		if (backgroundImage != null) {
			backgroundImage = null;
		}
		if (newSession) {
			trophyAwarded = false;
			tournamentWon = false;
		}
		LawnDarts.instance.tutorialOn = LawnDarts.instance.hintsOn && newSession;
		switchMenu(mainMenu);
		if (LawnDarts.instance.renderer.renderer != null) {
			LawnDarts.instance.renderer.renderer.detach();
		}
		if (selectionList != null) {
			selectionList.dispose();
			selectionList = null;
		}
		phase = 1;
		boolean lightWind = false;
		// Mode 0 goes through prepareMatch and every other mode through prepareOnlineMatch with
		// the link, which this screen then forgets. There, lightWind follows motionEnabledFlag.
		if ((gameMode & 5) == 0) {
			LawnDarts.instance.gameScreen.prepareMatch(gameMode, selectedDifficulty, characters[selectedOpponents[0]][0],
					characters[selectedOpponents[1]][0], levels[selectedLevel][0]);
		} else {
			LawnDarts.instance.gameScreen.prepareOnlineMatch(gameMode, selectedDifficulty, characters[selectedOpponents[0]][0],
					characters[selectedOpponents[1]][0], levels[selectedLevel][0], socketThread);
			socketThread = null;
			lightWind = false | motionEnabledFlag;
		}
		LawnDarts.instance.gameScreen.lightWind = lightWind;
		host.setScreen(LawnDarts.instance.gameScreen);
	}

	/**
	 * Records single-player results only; other modes just go on to the result screen. A new high
	 * score sets trophyAwarded. The tournament trophy needs round 19 or later. A standard Moon win
	 * gives trophy 0 for difficulty 0 or 1 and trophy 1 otherwise, and a zero opponent score gives
	 * trophy 3. Each trophy also sets tournamentWon, so the win screen leads to the trophies.
	 */
	public final void showRoundResult(int score, int opponentScore) {
		if (gameMode == 0) {
			trophyAwarded |= highScoresScreen.addScore(score, opponentScore);
			if (tournamentActive && tournamentLevel >= tournamentLength - 1) {
				trophyWon[2] = true;
				tournamentWon = true;
			}
			if (!tournamentActive && (selectedLevel == 3)) {
				if ((selectedDifficulty == 1) || (selectedDifficulty == 0)) {
					trophyWon[0] = true;
				} else {
					trophyWon[1] = true;
				}
				tournamentWon = true;
			}
			if (opponentScore == 0) {
				trophyWon[3] = true;
				tournamentWon = true;
			}
		}
		showRoundResultScreen();
	}

	/**
	 * Mid-tournament this advances to the next round and level; for example, tournamentLevel 5
	 * becomes 6, which plays level 2. Otherwise it shows the win menu, red when lastWinner is 0
	 * and blue otherwise.
	 */
	private void showRoundResultScreen() {
		if (tournamentActive && (tournamentLevel < tournamentLength - 1)) {
			tournamentLevel++;
			selectedLevel = tournamentLevel % levels.length;
			switchMenu(tournamentMenu);
		} else {
			if (lastWinner == 0) {
				winMenu.color = 0xff0000;
			} else {
				winMenu.color = 0x3f3fff;
			}
			switchMenu(winMenu);
		}
	}

	/**
	 * Ends any tournament and shows the lose menu in the winner's colour: red for 0 and blue
	 * otherwise.
	 */
	public final void showGameOver(int winner) {
		lastWinner = winner;
		tournamentActive = false;
		tournamentLevel = 0;
		if (winner == 0) {
			loseMenu.color = 0xff0000;
		} else {
			loseMenu.color = 0x3f3fff;
		}
		switchMenu(loseMenu);
	}
}
