import static org.junit.Assert.*;

import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Matches played from the menus with the keys, as a player would. */
public class MatchTest {
	static MainMenuScreen game;
	static DartGameScreen match;

	static void waitFor(String what, Callable condition) throws Exception {
		GameHarness.waitUntil(what, condition, 20000);
	}

	static boolean isOpen(BaseScreen menu) {
		return game.currentMenu == menu && menu.mode == 2;
	}

	static void choose(final BaseScreen menu, int row) throws Exception {
		waitFor(menu.entries[0], new Callable() {
			public Object call() {
				return Boolean.valueOf(isOpen(menu));
			}
		});
		while (menu.focusIndex != row)
			GameHarness.press(menu.focusIndex < row ? Canvas.DOWN : Canvas.UP);
		GameHarness.press(Canvas.FIRE);
	}

	/** Picks the focused disc of the character (phase 2) or level (phase 3) carousel. */
	static void pick(final int phase) throws Exception {
		waitFor("carousel", new Callable() {
			public Object call() {
				return Boolean.valueOf(game.phase == phase && game.selectionTimer == -1);
			}
		});
		GameHarness.press(Canvas.FIRE);
	}

	/** From anywhere (a match, a result) back to the main menu; a running match is left by Pause > Yes. */
	static void toMainMenu() throws Exception {
		LawnDarts midlet = GameHarness.start();
		game = midlet.menuScreen;
		match = midlet.gameScreen;
		while (match.active && !match.paused) {
			GameHarness.pressKey(match.players[match.currentPlayer].phase == 3 ? -11 : -7);
			Thread.sleep(200);
		}
		if (match.active) {
			GameHarness.press(Canvas.UP);
			GameHarness.press(Canvas.FIRE);
		}
		while (!isOpen(game.mainMenu)) {
			if (isOpen(game.winMenu) || isOpen(game.loseMenu))
				GameHarness.press(Canvas.FIRE);
			Thread.sleep(100);
		}
	}

	/** Main menu row, then No at "Resume game?" and at the motion prompt, then the row of the next menu. */
	static void open(int mainRow, BaseScreen next, int nextRow) throws Exception {
		choose(game.mainMenu, mainRow);
		long end = System.currentTimeMillis() + 20000;
		while (!isOpen(next)) {
			if (System.currentTimeMillis() > end)
				fail("menus stuck at " + game.currentMenu.entries[0]);
			if (isOpen(game.resumeMenu) || isOpen(game.motionPromptMenu))
				choose(game.currentMenu, game.currentMenu == game.resumeMenu ? 1 : 0);
			Thread.sleep(50);
		}
		choose(next, nextRow);
	}

	static void waitForMatch() throws Exception {
		waitFor("match", new Callable() {
			public Object call() {
				return Boolean.valueOf(match.active && match.players[1] != null && match.state2 >= 1);
			}
		});
	}

	/**
	 * Turns the heading with left/right, then fires twice, stopping the power meter where the dart
	 * lands on the target: the throw is reckoned as a player learns it, the dart leaving half a unit
	 * ahead along the heading, at 45 degrees, and the wind drifting it by 1/16 of its speed per s².
	 */
	static void throwDart(TurnController p) throws Exception {
		double g = -match.world.gravity.z / 65536.0, wx = (match.world.wind.x >> 4) / 65536.0, wy = (match.world.wind.y >> 4) / 65536.0;
		Vec3 c = match.throwOrigin, t = match.targetPoint;
		double best = 1e9, heading = 180, power = 1.4;
		for (double h = 160; h <= 200; h += 0.1)
			for (double v = 1.0; v <= 1.75; v += 0.002) {
				double s = Math.sin(Math.toRadians(h)), k = Math.cos(Math.toRadians(h));
				double time = (v + Math.sqrt(v * v + 2 * g * (c.z / 65536.0 - 0.04))) / g;
				double dx = c.x / 65536.0 + s / 2 + v * s * time + wx * time * time / 2 - t.x / 65536.0;
				double dy = c.y / 65536.0 + k / 2 + v * k * time + wy * time * time / 2 - t.y / 65536.0;
				if (dx * dx + dy * dy < best) {
					best = dx * dx + dy * dy;
					heading = h;
					power = v;
				}
			}
		double diff;
		for (int i = 0; i < 20 && Math.abs(diff = heading - p.heading / 65536.0) > 0.3; i++) {
			int key = LawnDarts.instance.mainCanvas.getKeyCode(diff > 0 ? Canvas.RIGHT : Canvas.LEFT);
			LawnDarts.instance.mainCanvas.keyPressed(key);
			Thread.sleep((long) Math.max(5, Math.abs(diff) * 100 - 15));
			LawnDarts.instance.mainCanvas.keyReleased(key);
			Thread.sleep(100);
		}
		GameHarness.press(Canvas.FIRE);
		int want = (int) (power * 65536);
		while (p.phase == 6 && (p.powerRising ? p.power < want - 700 : p.power > want + 700))
			Thread.sleep(1);
		GameHarness.press(Canvas.FIRE);
	}

	/** One move of a player at the keys: OK on dialogs, the focused dart of the carousel, an aimed throw. */
	static void play(TurnController p) throws Exception {
		if (match.activeDialog != null && match.activeDialog.mode == 2 && match.activeDialog != match.opponentThrowDialog)
			GameHarness.press(Canvas.FIRE);
		else if (p.phase == 3)
			GameHarness.press(Canvas.FIRE);
		else if (p.phase == 5)
			throwDart(p);
		else
			Thread.sleep(50);
	}

	@Test
	public void standardMatchPlaysFromTheMenusToTheResult() throws Exception {
		toMainMenu();
		open(0, game.singlePlayerMenu, 0);
		choose(game.chooseGameMenu, 0);
		pick(2);
		pick(3);
		waitForMatch();
		// The dart carousel (phase 3) can open between the check and the key, and takes the key.
		for (int tries = 0; tries < 3 && !match.paused; tries++) {
			while (match.state2 < 4 || match.players[0].phase == 3)
				play(match.players[0]);
			GameHarness.pressKey(-7);
		}
		assertTrue(match.paused);
		assertEquals("Exit to Menu?", match.pauseDialog.entries[1]);
		GameHarness.press(Canvas.UP);
		GameHarness.press(Canvas.FIRE);
		choose(game.mainMenu, 0);
		choose(game.resumeMenu, 0);
		assertEquals("Resume game?", game.resumeMenu.entries[0]);
		waitFor("match again", new Callable() {
			public Object call() {
				return Boolean.valueOf(match.active);
			}
		});

		TurnController me = match.players[match.humanPlayer];
		int[] scores = new int[2];
		Vector earned = new Vector();
		long end = System.currentTimeMillis() + 600000;
		while (!isOpen(game.winMenu) && !isOpen(game.loseMenu)) {
			assertTrue("match not over in 10 minutes", System.currentTimeMillis() < end);
			for (int i = 0; i < 2; i++) {
				assertTrue(match.players[i].totalScore >= scores[i]);
				scores[i] = match.players[i].totalScore;
			}
			if (match.activeDialog == match.scoreDialogOne && match.scoreDialogOne.entries[0].startsWith("New darts"))
				for (int i = 1; i < match.scoreDialogOne.entries.length && !"And more".equals(match.scoreDialogOne.entries[i]); i++)
					if (!earned.contains(match.scoreDialogOne.entries[i]))
						earned.addElement(match.scoreDialogOne.entries[i]);
			if (me.phase == 3 && !earned.isEmpty()) {
				Thread.sleep(200);
				String labels = "";
				for (int i = 0; i < match.bonusView.labels.length; i++)
					labels += match.bonusView.labels[i] + ";";
				for (int i = 0; i < earned.size(); i++)
					assertTrue(labels + " lacks " + earned.elementAt(i), labels.indexOf(earned.elementAt(i) + " x ") >= 0);
				earned.removeAllElements();
			}
			play(me);
		}
		int mine = scores[match.humanPlayer], theirs = scores[1 - match.humanPlayer];
		if (isOpen(game.winMenu)) {
			assertTrue(mine >= 21 && mine > theirs);
			assertEquals(mine, game.highScoresScreen.scores[0]);
			GameHarness.press(Canvas.FIRE);
			waitFor("next level", new Callable() {
				public Object call() {
					return Boolean.valueOf(match.active && match.world != null);
				}
			});
			assertEquals(1, game.selectedLevel);
			assertFalse(game.levelLocked[1]);
		} else {
			assertTrue(theirs >= 21 && theirs > mine);
			GameHarness.press(Canvas.FIRE);
			waitFor("main menu", new Callable() {
				public Object call() {
					return Boolean.valueOf(isOpen(game.mainMenu));
				}
			});
		}
	}

	@Test
	public void tournamentStartsAtLevelOneWithItsOpponent() throws Exception {
		toMainMenu();
		open(0, game.singlePlayerMenu, 1);
		choose(game.chooseGameMenu, 0);
		pick(2);
		choose(game.tournamentMenu, 0);
		assertEquals("Level 1 of 20", game.tournamentMenu.entries[1]);
		waitForMatch();
		assertEquals(FixedMath.decimalWeight(22 * 22), match.players[1].aimScatter);
	}

	@Test
	public void sharedDevicePlayersThrowInTurn() throws Exception {
		toMainMenu();
		open(1, game.multiplayerMenu, 0);
		choose(game.chooseGameMenu, 0);
		// Red takes the last character, so the blue carousel opens on it and only it is lit.
		SelectionTest.game = game;
		SelectionTest.built(2);
		SelectionTest.spin(Canvas.RIGHT, "Merv the Martian");
		pick(2);
		waitFor("blue pick", new Callable() {
			public Object call() {
				return Boolean.valueOf(game.selectedPlayer == 1 && game.selectionTimer == -1);
			}
		});
		synchronized (LawnDarts.instance.mainCanvas) {
			for (int i = 0; i < 4; i++)
				assertEquals("highlight of disc " + i, i == 3 ? 2 : 0, SelectionTest.figure(i).layer2);
		}
		GameHarness.press(Canvas.LEFT);
		pick(2);
		pick(3);
		waitForMatch();
		Vector throwers = new Vector();
		while (throwers.size() < 2) {
			TurnController p = match.players[match.currentPlayer];
			if (p.phase == 5)
				throwers.addElement(p);
			play(p);
		}
		assertEquals(3, match.gameType);
		assertNotSame(throwers.elementAt(0), throwers.elementAt(1));
	}
}
