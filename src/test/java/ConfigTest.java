import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Arrays;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class ConfigTest {
	@Test
	public void optionsLocksAndScoresOutliveExitAndStart() throws Exception {
		LawnDarts midlet = GameHarness.start();
		GameHarness.press(Canvas.DOWN);
		GameHarness.press(Canvas.DOWN);
		GameHarness.press(Canvas.FIRE);
		waitForMenu(midlet.menuScreen, midlet.menuScreen.optionsMenu);
		// Headless has no vibration, so the rows are Sound, Tutorials, Difficulty, Motion, Back.
		GameHarness.press(Canvas.DOWN);
		GameHarness.press(Canvas.FIRE);
		GameHarness.press(Canvas.DOWN);
		GameHarness.press(Canvas.FIRE);
		String[] options = Arrays.copyOf(midlet.menuScreen.optionsMenu.entries, 4);
		assertEquals("[Sound On, Tutorials Off, Hard Difficulty, Motion Enabled]", Arrays.toString(options));
		GameHarness.press(Canvas.DOWN);
		GameHarness.press(Canvas.DOWN);
		GameHarness.press(Canvas.FIRE);
		waitForMenu(midlet.menuScreen, midlet.menuScreen.mainMenu);
		// As after winning the first level.
		midlet.menuScreen.levelLocked[1] = false;
		midlet.menuScreen.highScoresScreen.addScore(21, 5);
		exit(midlet);

		midlet = restart();
		assertArrayEquals(options, Arrays.copyOf(midlet.menuScreen.optionsMenu.entries, 4));
		assertFalse(midlet.menuScreen.levelLocked[1]);
		assertTrue(midlet.menuScreen.levelLocked[2]);
		assertEquals("21-5", midlet.menuScreen.highScoresScreen.labels[0]);
		exit(midlet);

		// A record of another layout version is skipped whole: the defaults stay.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(2);
		out.write(new byte[] { 1, 0, 0, 1, 1, 0 });
		out.write(new byte[16]);
		out.write(new byte[] { 0, 0, 0, 0, 0, 0, 0 });
		RecordStore.deleteRecordStore("Config");
		RecordStore store = RecordStore.openRecordStore("Config", true);
		store.addRecord(bytes.toByteArray(), 0, bytes.size());
		store.closeRecordStore();
		midlet = restart();
		assertEquals("[Sound On, Tutorials On, Easy Difficulty, Motion Enabled]",
				Arrays.toString(Arrays.copyOf(midlet.menuScreen.optionsMenu.entries, 4)));
		assertTrue(midlet.menuScreen.levelLocked[1]);
	}

	private static void waitForMenu(final MainMenuScreen game, final BaseScreen menu) throws Exception {
		GameHarness.waitUntil("menu open", new Callable() {
			public Object call() {
				return Boolean.valueOf(game.currentMenu == menu && menu.mode == 2);
			}
		}, 5000);
	}

	/** Main menu Exit, then Yes: LawnDarts.quit saves and ends the MIDlet. */
	private static void exit(final LawnDarts midlet) throws Exception {
		for (int i = 0; i < 6; i++)
			GameHarness.press(Canvas.DOWN);
		GameHarness.press(Canvas.FIRE);
		waitForMenu(midlet.menuScreen, midlet.menuScreen.exitMenu);
		// Only pressed: the canvas is gone before a release could reach it.
		midlet.mainCanvas.keyPressed(midlet.mainCanvas.getKeyCode(Canvas.FIRE));
		GameHarness.waitUntil("exit", new Callable() {
			public Object call() {
				// destroyApp's last step.
				return Boolean.valueOf(midlet.display == null);
			}
		}, 5000);
	}

	/** Starts the MIDlet again in the same emulator, which keeps its record stores. */
	private static LawnDarts restart() throws Exception {
		LawnDarts.instance = null;
		new Thread(new Runnable() {
			public void run() {
				((org.microemu.app.Common) org.microemu.MIDletBridge.getMicroEmulator()).initMIDlet(true);
			}
		}).start();
		GameHarness.waitUntil("new MIDlet", new Callable() {
			public Object call() {
				return Boolean.valueOf(LawnDarts.instance != null);
			}
		}, 20000);
		return GameHarness.start();
	}
}
