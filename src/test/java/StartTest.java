/*
 * Starts the game, walks the main menu down to Exit and confirms the Exit? prompt. It then checks
 * that the MIDlet context is gone, that menuScreen was cleared, and that the Config record store
 * holds a single record whose first int is 3.
 */
import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class StartTest {
	@Test
	public void startShowsMainMenuAndExitSavesConfig() throws Exception {
		final LawnDarts midlet = GameHarness.start();
		final MainMenuScreen game = midlet.menuScreen;
		assertSame(game.mainMenu, game.currentMenu);
		assertEquals("Single-player", game.mainMenu.entries[0]);
		assertEquals("Exit", game.mainMenu.entries[6]);

		for (int i = 0; i < 6; i++)
			GameHarness.press(Canvas.DOWN);
		// Six DOWN presses from entry 0 must land exactly on Exit at index 6.
		assertEquals(6, game.mainMenu.focusIndex);
		GameHarness.press(Canvas.FIRE);
		GameHarness.waitUntil("Exit? prompt", new Callable() {
			public Object call() {
				return Boolean.valueOf(game.currentMenu == game.exitMenu && game.exitMenu.mode == 2);
			}
		}, 5000);
		assertEquals("Exit?", game.exitMenu.entries[0]);
		assertEquals(0, game.exitMenu.focusIndex);
		// Yes quits at once, so the key is only pressed: there is no canvas left to release it on.
		GameCanvas canvas = midlet.mainCanvas;
		canvas.keyPressed(canvas.getKeyCode(Canvas.FIRE));
		GameHarness.waitUntil("MIDlet destroyed", new Callable() {
			public Object call() {
				return Boolean.valueOf(org.microemu.MIDletBridge.getMIDletContext(midlet) == null);
			}
		}, 5000);
		assertNull(midlet.menuScreen);

		// Opening with false fails unless the store already exists, so this also proves that
		// quitting wrote it.
		RecordStore store = RecordStore.openRecordStore("Config", false);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.enumerateRecords(null, null, false).nextRecord()));
		assertEquals(1, store.getNumRecords());
		assertEquals(3, in.readInt());
		store.closeRecordStore();
	}
}
