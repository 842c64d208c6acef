import java.util.concurrent.Callable;

/**
 * Starts the LawnDarts MIDlet in MicroEmulator's headless host (once per test JVM; surefire forks
 * a JVM for each test class) and presses its keys as a player would.
 */
public final class GameHarness {
	public static LawnDarts start() throws Exception {
		if (LawnDarts.instance == null) {
			new Thread(new Runnable() {
				public void run() {
					org.microemu.app.Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "LawnDarts" });
				}
			}).start();
		}
		waitUntil("main menu open", new Callable() {
			public Object call() {
				MainMenuScreen game = LawnDarts.instance != null ? LawnDarts.instance.menuScreen : null;
				return Boolean.valueOf(game != null && game.currentMenu != null && game.currentMenu.mode == 2);
			}
		}, 20000);
		return LawnDarts.instance;
	}

	/** Presses and releases the key of a game action such as Canvas.FIRE. */
	public static void press(int gameAction) throws Exception {
		pressKey(LawnDarts.instance.mainCanvas.getKeyCode(gameAction));
	}

	/** Presses and releases a raw key code (soft keys are -6 and -7), then lets a few frames run. */
	public static void pressKey(int keyCode) throws Exception {
		LawnDarts.instance.mainCanvas.keyPressed(keyCode);
		Thread.sleep(60);
		LawnDarts.instance.mainCanvas.keyReleased(keyCode);
		Thread.sleep(60);
	}

	public static void waitUntil(String what, Callable condition, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (!((Boolean) condition.call()).booleanValue()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			Thread.sleep(20);
		}
	}
}
