import static org.junit.Assert.*;

import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class SelectionTest {
	static MainMenuScreen game;

	static void waitFor(String what, final Callable condition) throws Exception {
		GameHarness.waitUntil(what, condition, 5000);
	}

	static void open(final BaseScreen menu) throws Exception {
		waitFor("menu " + menu.entries[0], new Callable() {
			public Object call() {
				return Boolean.valueOf(game.currentMenu == menu && menu.mode == 2 && game.phase == 1);
			}
		});
	}

	/** Opens the red character carousel: Single-player (past the motion prompt) > Standard > Lawn darts. */
	static void openCarousel() throws Exception {
		GameHarness.press(Canvas.FIRE);
		if (LawnDarts.instance.motionOn) {
			open(game.motionPromptMenu);
			GameHarness.press(Canvas.FIRE);
		}
		open(game.singlePlayerMenu);
		GameHarness.press(Canvas.FIRE);
		open(game.chooseGameMenu);
		GameHarness.press(Canvas.FIRE);
		built(2);
	}

	/** Waits until the carousel of phase 2 (characters) or 3 (levels) is built and takes input. */
	static void built(final int phase) throws Exception {
		waitFor("carousel", new Callable() {
			public Object call() {
				return Boolean.valueOf(game.phase == phase && game.selectionTimer == -1);
			}
		});
	}

	/** Spins the carousel with LEFT or RIGHT and waits for the spin to settle. */
	static void spin(int key, String label) throws Exception {
		GameHarness.press(key);
		waitFor("spin", new Callable() {
			public Object call() {
				return Boolean.valueOf(game.selectionList.spinTimer == 0);
			}
		});
		synchronized (LawnDarts.instance.mainCanvas) {
			assertEquals(label, game.selectionList.labels[game.selectionList.currentIndex]);
		}
	}

	static FigureSprite figure(int disc) {
		return (FigureSprite) game.selectionList.discs[disc].getChild(0);
	}

	@Test
	public void characterAndLevelPickStartTheMatch() throws Exception {
		final LawnDarts midlet = GameHarness.start();
		game = midlet.menuScreen;
		openCarousel();
		// The back key leaves the carousel for the main menu.
		GameHarness.pressKey(-11);
		open(game.mainMenu);
		openCarousel();

		DiskScene list = game.selectionList;
		synchronized (midlet.mainCanvas) {
			assertEquals("Choose Red Character", list.title);
			assertArrayEquals(new String[] { "Sally Soccermom", "Ranger Rick", "Elco the Octopus", "Merv the Martian" }, list.labels);
		}
		spin(Canvas.RIGHT, "Merv the Martian");
		spin(Canvas.LEFT, "Sally Soccermom");
		spin(Canvas.LEFT, "Ranger Rick");
		final FigureSprite picked;
		synchronized (midlet.mainCanvas) {
			// Only the focused figure loops its idle posture.
			assertTrue(figure(1).loop);
			assertNull(figure(0).actionTable);
			picked = figure(1);
		}

		GameHarness.press(Canvas.FIRE);
		// The per-frame update plays the pick posture (action 2) on the figure.
		waitFor("pick posture playing", new Callable() {
			public Object call() {
				return Boolean.valueOf(picked.figure.action == 2 && picked.figure.frame > 0);
			}
		});
		assertEquals(1, game.selectedOpponents[0]);
		built(3);
		synchronized (midlet.mainCanvas) {
			assertEquals("Choose Level", list.title);
			assertEquals("The Backyard", list.labels[0]);
			assertEquals("Begin here", list.altLabels[0]);
			for (int i = 1; i < 4; i++)
				assertEquals("padlock on level " + i, 2, list.discs[i].childCount);
		}

		// Fire on a padlocked level is refused.
		spin(Canvas.LEFT, "The Forest");
		GameHarness.press(Canvas.FIRE);
		Thread.sleep(300);
		assertEquals(-1, game.selectionTimer);
		assertEquals(3, game.phase);
		assertEquals("Choose Level", list.title);

		spin(Canvas.RIGHT, "The Backyard");
		GameHarness.press(Canvas.FIRE);
		waitFor("match screen", new Callable() {
			public Object call() {
				return Boolean.valueOf(midlet.mainCanvas.currentScreen == midlet.gameScreen);
			}
		});
		assertEquals(0, game.selectedLevel);
		assertNull(game.selectionList);
	}
}
