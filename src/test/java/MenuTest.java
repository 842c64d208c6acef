import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class MenuTest {
	static MainMenuScreen game;

	/** Waits until menu is the open menu. */
	static void open(final BaseScreen menu) throws Exception {
		GameHarness.waitUntil("menu " + menu.entries[0], new Callable() {
			public Object call() {
				return Boolean.valueOf(game.currentMenu == menu && menu.mode == 2);
			}
		}, 5000);
	}

	/** Moves the focus of the open menu to selectable row n with the arrow keys and fires. */
	static void select(int n) throws Exception {
		for (int i = 0; i < 9 && game.currentMenu.focusIndex != n; i++)
			GameHarness.press(game.currentMenu.focusIndex < n ? Canvas.DOWN : Canvas.UP);
		assertEquals(n, game.currentMenu.focusIndex);
		GameHarness.press(Canvas.FIRE);
	}

	/** Single-player or Multi-player, past the motion prompt when there is one. */
	static void openPlayMenu(int n, BaseScreen menu) throws Exception {
		select(n);
		if (LawnDarts.instance.motionOn) {
			open(game.motionPromptMenu);
			select(0);
		}
		open(menu);
	}

	@Test
	public void menusOpenFromTheirParentAndReturn() throws Exception {
		game = GameHarness.start().menuScreen;
		// Options: each row toggles its text, Back is the last row.
		select(2);
		open(game.optionsMenu);
		int[] rows = { game.soundIndex, game.tutorialsIndex, game.difficultyIndex, game.motionIndex };
		String[][] texts = { { "Sound On", "Sound Off" }, { "Tutorials On", "Tutorials Off" },
			{ "Easy Difficulty", "Hard Difficulty" }, { "Motion Enabled", "Motion Disabled" } };
		for (int i = 0; i < rows.length; i++) {
			if (rows[i] < 0 || (i == 3 && LawnDarts.instance.audio == null))
				continue;
			assertEquals(texts[i][0], game.optionsMenu.entries[rows[i]]);
			select(rows[i]);
			assertEquals(texts[i][1], game.optionsMenu.entries[rows[i]]);
			select(rows[i]);
			assertEquals(texts[i][0], game.optionsMenu.entries[rows[i]]);
		}
		select(game.optionsMenu.selectableCount - 1);
		open(game.mainMenu);

		// Records > High scores lists four empty slots; Records > Trophies has none yet.
		select(3);
		open(game.scoresMenu);
		select(0);
		open(game.highScoresScreen);
		for (int i = 1; i <= 4; i++)
			assertEquals("Empty", game.highScoresScreen.entries[i]);
		select(0);
		open(game.mainMenu);
		select(3);
		open(game.scoresMenu);
		select(1);
		open(game.noTrophiesMenu);
		assertEquals("No trophies won", game.noTrophiesMenu.entries[0]);
		select(0);
		open(game.mainMenu);

		select(5);
		open(game.aboutMenu);
		assertEquals("Version: 1.1.0", game.aboutMenu.entries[2]);
		select(0);
		open(game.mainMenu);

		// Single-player > Tournament: 1 counts selectable rows only (the title is row 0).
		openPlayMenu(0, game.singlePlayerMenu);
		select(1);
		open(game.chooseGameMenu);
		assertTrue(game.tournamentActive);
		select(2);
		open(game.mainMenu);
		openPlayMenu(1, game.multiplayerMenu);
		select(1);
		open(game.serverMenu);
		// The back key returns to the main menu from any menu.
		GameHarness.pressKey(-11);
		open(game.mainMenu);

		// The exit prompt opens on Yes, also after No was chosen.
		select(6);
		open(game.exitMenu);
		assertEquals(0, game.exitMenu.focusIndex);
		select(1);
		open(game.mainMenu);
		select(6);
		open(game.exitMenu);
		assertEquals(0, game.exitMenu.focusIndex);
	}

	@Test
	public void withoutMotionSupportThePlayMenuOpensDirectly() throws Exception {
		LawnDarts midlet = GameHarness.start();
		synchronized (midlet.mainCanvas) {
			AudioPlayer audio = midlet.audio;
			boolean motion = midlet.motionOn;
			midlet.audio = null;
			try {
				MainMenuScreen phone = new MainMenuScreen(midlet.mainCanvas);
				phone.handleEvent(phone.mainMenu, 0);
				assertSame(phone.singlePlayerMenu, phone.currentMenu);
			} finally {
				midlet.audio = audio;
				midlet.motionOn = motion;
			}
		}
	}

	@Test
	public void helpScrollsToItsLastLineAndOkReturns() throws Exception {
		game = GameHarness.start().menuScreen;
		if (game.currentMenu != game.mainMenu) {
			GameHarness.pressKey(-11);
			open(game.mainMenu);
		}
		select(4);
		final BaseScreen help = game.helpMenu;
		open(help);
		assertEquals(0, help.firstIndex);
		int last = help.count - 1;
		assertEquals("Ok", help.entries[last]);
		// Only Ok is selectable, so down scrolls the text one line at a time, up to the last line.
		for (int i = 0; i <= help.count - help.visibleCount; i++)
			GameHarness.press(Canvas.DOWN);
		assertEquals(help.count - help.visibleCount, help.firstIndex);
		assertEquals(last, help.selectableRows[help.focusIndex]);
		GameHarness.press(Canvas.UP);
		assertEquals(help.count - help.visibleCount - 1, help.firstIndex);
		GameHarness.press(Canvas.FIRE);
		open(game.mainMenu);
	}

	/** Loads a saved config as startApp does: the current settings with this tournament round and trophies. */
	static void loadConfig(int tournamentLevel, boolean trophy0, boolean trophy2) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		game.saveState(new DataOutputStream(bytes));
		byte[] record = bytes.toByteArray();
		record[9] = (byte) tournamentLevel;
		record[record.length - 4] = (byte) (trophy0 ? 1 : 0);
		record[record.length - 2] = (byte) (trophy2 ? 1 : 0);
		game.loadState(new DataInputStream(new ByteArrayInputStream(record)));
	}

	@Test
	public void savedTrophiesShowAsDiscsAndSavedTournamentResumesAtItsRound() throws Exception {
		game = GameHarness.start().menuScreen;
		if (game.currentMenu != game.mainMenu) {
			GameHarness.pressKey(-11);
			open(game.mainMenu);
		}
		loadConfig(3, true, true);
		select(3);
		open(game.scoresMenu);
		select(1);
		GameHarness.waitUntil("trophies", new Callable() {
			public Object call() {
				return Boolean.valueOf(game.phase == 4 && game.selectionTimer == -1);
			}
		}, 5000);
		synchronized (LawnDarts.instance.mainCanvas) {
			assertEquals(2, game.selectionList.discs.length);
			assertEquals("Tournament King", game.selectionList.labels[1]);
		}
		GameHarness.press(Canvas.FIRE);
		open(game.mainMenu);

		select(0);
		open(game.resumeMenu);
		assertEquals("Resume tournament?", game.resumeMenu.entries[0]);
		select(0);
		open(game.tournamentMenu);
		assertEquals("Level 4 of 20", game.tournamentMenu.entries[1]);
		// Resuming plays no round, so it wins no trophy.
		assertFalse(game.trophyWon[3]);
		GameHarness.pressKey(-11);
		open(game.mainMenu);
		loadConfig(0, false, false);
	}
}
