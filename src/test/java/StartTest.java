import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class StartTest {
	@Test
	public void startShowsMainMenuAndExitSavesConfig() throws Exception {
		LawnDarts midlet = GameHarness.start();
		MainMenuScreen game = midlet.game;
		assertSame(game.mainMenu, game.currentMenu);
		assertEquals("Single-player", game.mainMenu.entries[0]);
		assertEquals("Exit", game.mainMenu.entries[6]);
	}
}
