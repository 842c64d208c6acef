import static org.junit.Assert.*;

import java.io.File;
import java.io.PrintWriter;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class MotionTest {
	@Test
	public void tiltTurnsTheAimAndSwingThrowsWithItsSpeed() throws Exception {
		// The phone tilted right (right edge down) for 2 s, then swung up the screen: 20 m/s^2 for
		// 100 ms, steady for 100 ms, then stopped. Readings are read only while a turn wants them,
		// so the first aim starts at the first line, and Fire comes well before the swing.
		File file = File.createTempFile("swing", ".txt");
		file.deleteOnExit();
		PrintWriter out = new PrintWriter(file);
		for (int i = 0; i < 40; i++)
			out.println("-4.9 0 8.5");
		out.println("-4.9 20 8.5\n-4.9 20 8.5\n-4.9 0 8.5\n-4.9 0 8.5\n-4.9 -20 8.5\n-4.9 -20 8.5");
		out.close();
		System.setProperty("lawndarts.motion.file", file.getPath());
		LawnDarts midlet = GameHarness.start();

		GameHarness.press(Canvas.FIRE);
		waitForMenu(midlet.menuScreen, midlet.menuScreen.motionPromptMenu);
		GameHarness.press(Canvas.DOWN);
		GameHarness.press(Canvas.FIRE);
		waitForMenu(midlet.menuScreen, midlet.menuScreen.singlePlayerMenu);
		assertEquals(2, midlet.audio.getMotionState());
		GameHarness.press(Canvas.FIRE);
		waitForMenu(midlet.menuScreen, midlet.menuScreen.chooseGameMenu);
		GameHarness.press(Canvas.FIRE);
		// The character, then the level.
		GameHarness.waitUntil("characters", phaseIs(midlet.menuScreen, 2), 5000);
		GameHarness.press(Canvas.FIRE);
		GameHarness.waitUntil("levels", phaseIs(midlet.menuScreen, 3), 5000);
		GameHarness.press(Canvas.FIRE);
		DartGameScreen match = midlet.gameScreen;
		long end = System.currentTimeMillis() + 60000;
		TurnController player;
		// Through the tutorial, the coin toss and the opponent's throw; the default dart.
		while ((player = match.players[match.humanPlayer]) == null || player.phase != 5) {
			assertTrue("no turn to aim", System.currentTimeMillis() < end);
			if ((match.activeDialog != null && match.activeDialog.mode == 2) || (player != null && player.phase == 3))
				GameHarness.press(Canvas.FIRE);
			Thread.sleep(100);
		}

		// Tilted right it turns like the right key, 1 degree a reading.
		final TurnController aiming = player;
		final int heading = aiming.heading;
		GameHarness.waitUntil("aim turned right", new Callable() {
			public Object call() {
				return Boolean.valueOf(aiming.heading - heading >= 3 * 65536);
			}
		}, 2000);
		GameHarness.press(Canvas.FIRE);
		GameHarness.waitUntil("dart thrown", new Callable() {
			public Object call() {
				return Boolean.valueOf(aiming.phase == 0);
			}
		}, 5000);
		// The swing's top speed is 2 * 20 / 9.81 * 0.05 = 0.204 g-s; from 0.18..0.24 g-s it maps onto
		// 1.275..1.475, the middle of the power range.
		assertEquals(1.275 + (0.204 - 0.18) / 0.06 * 0.2, aiming.swingSpeed / 65536.0, 0.005);
	}

	private static Callable phaseIs(final MainMenuScreen game, final int phase) {
		return new Callable() {
			public Object call() {
				return Boolean.valueOf(game.phase == phase && game.selectionTimer == -1);
			}
		};
	}

	private static void waitForMenu(final MainMenuScreen game, final BaseScreen menu) throws Exception {
		GameHarness.waitUntil("menu open", new Callable() {
			public Object call() {
				return Boolean.valueOf(game.currentMenu == menu && menu.mode == 2);
			}
		}, 5000);
	}
}
