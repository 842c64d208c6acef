import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;
import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.EmulatorTestsHelper;

/**
 * Two phones on BlueCove's emulated stack in one JVM: the game and everything it starts use one
 * emulated device, each peer opened here runs on a device of its own.
 */
public class BluetoothTest {
	static final String UUID = "63228B30ADAC11DBABBD0800200C9A66";
	static final byte[] WRONG = { 0, 0, 0, 0 };

	@BeforeClass
	public static void emulator() throws Exception {
		EmulatorTestsHelper.startInProcessServer();
		EmulatorTestsHelper.useThreadLocalEmulator();
		BlueCoveImpl.setDefaultThreadBluetoothStackID(BlueCoveImpl.getThreadBluetoothStackID());
		GameHarness.start();
	}

	/**
	 * The other phone, reduced to its end of the handshake: a client connecting to url, or with url
	 * null a server waiting on the game's service UUID. It sends each token in turn, a client
	 * after reading the game's token and a server before reading the game's echo, then holds the
	 * link until the game drops it. With a pause each token goes in two halves that far apart.
	 */
	static final class Peer implements Runnable {
		String url;
		byte[][] tokens;
		int pause;
		volatile String address;
		Thread thread;

		Peer(String url, byte[][] tokens) throws Exception {
			this(url, tokens, 0);
		}

		Peer(String url, byte[][] tokens, int pause) throws Exception {
			this.url = url;
			this.tokens = tokens;
			this.pause = pause;
			thread = EmulatorTestsHelper.runNewEmulatorStack(this);
		}

		public void run() {
			try {
				StreamConnection conn;
				if (url == null) {
					StreamConnectionNotifier notifier = (StreamConnectionNotifier) Connector.open("btspp://localhost:" + UUID);
					address = LocalDevice.getLocalDevice().getBluetoothAddress();
					conn = notifier.acceptAndOpen();
				} else {
					conn = (StreamConnection) Connector.open(url);
				}
				DataInputStream in = conn.openDataInputStream();
				OutputStream out = conn.openOutputStream();
				byte[] got = new byte[4];
				for (int i = 0; i < tokens.length; i++) {
					if (url != null)
						in.readFully(got);
					for (int j = 0, step = pause > 0 ? 2 : 4; j < 4; j += step) {
						if (j > 0)
							Thread.sleep(pause);
						out.write(tokens[i], j, step);
						out.flush();
					}
					if (url == null)
						in.readFully(got);
				}
				while (in.read() != -1) {
				}
				conn.close();
			} catch (Exception e) {
			}
		}
	}

	static void await(String what, Callable condition, long millis) throws Exception {
		GameHarness.waitUntil(what, condition, millis);
	}

	static void select(final MainMenuScreen game, final BaseScreen menu, int downs) throws Exception {
		await("menu open", new Callable() {
			public Object call() { return Boolean.valueOf(game.currentMenu == menu && menu.mode == 2); }
		}, 5000);
		for (int i = 0; i < downs; i++)
			GameHarness.press(Canvas.DOWN);
		GameHarness.press(Canvas.FIRE);
	}

	static String url(Server server) throws Exception {
		final BluetoothServer connector = server.connector;
		await("server listening", new Callable() {
			public Object call() { return Boolean.valueOf(connector.netConn != null); }
		}, 5000);
		return LocalDevice.getLocalDevice().getRecord(connector.netConn).getConnectionURL(0, false);
	}

	static void awaitStatus(final BaseScreen screen, final String status, long millis) throws Exception {
		await(status, new Callable() {
			public Object call() { return Boolean.valueOf(status.equals(screen.entries[0])); }
		}, millis);
	}

	/**
	 * Starts a joiner's connect thread, on a device of its own, against the device at address, as
	 * selecting that device in the list of servers does.
	 */
	static Thread connect(final ServerSearch search, final String address) throws Exception {
		return EmulatorTestsHelper.runNewEmulatorStack(new Runnable() {
			public void run() {
				search.target = new DiscoveredDevice(new RemoteDevice(address) {}, new BluetoothDiscovery(UUID));
				search.connectThread = Thread.currentThread();
				search.run();
			}
		});
	}

	static ServerSearch join(MainMenuScreen owner, String address) throws Exception {
		ServerSearch search = new ServerSearch(owner);
		search.connector = new SppConnector();
		connect(search, address).join(10000);
		return search;
	}

	static final Vector uncaught = new Vector();

	/** Keeps what thread t throws and does not catch. */
	static Thread watch(Thread t) {
		t.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			public void uncaughtException(Thread thread, Throwable e) {
				uncaught.addElement(e);
			}
		});
		return t;
	}

	@Test
	public void hostAndJoinerShakeHandsAndHandTheLinkToTheMatch() throws Exception {
		final MainMenuScreen game = LawnDarts.instance.menuScreen;
		select(game, game.mainMenu, 1);
		if (LawnDarts.instance.motionOn)
			select(game, game.motionPromptMenu, 0);
		select(game, game.multiplayerMenu, 1);
		select(game, game.serverMenu, 0);
		select(game, game.chooseGameMenu, 0);
		final Server host = game.networkScreen;
		awaitStatus(host, "Awaiting client", 5000);
		url(host);

		final ServerSearch joiner = join(game, LocalDevice.getLocalDevice().getBluetoothAddress());
		assertEquals("Connect success", joiner.entries[0]);
		assertEquals(joiner.STATE_CONNECTED, joiner.resultState);
		awaitStatus(host, "Client connected", 5000);

		// The host selects the status dialog and the match setup starts on its side.
		select(game, host, 0);
		await("host hand-over", new Callable() {
			public Object call() { return Boolean.valueOf(game.socketThread != null); }
		}, 5000);
		SocketThread hostLink;
		// The hand-over runs on the frame thread under the canvas lock; the link is dropped last.
		synchronized (LawnDarts.instance.mainCanvas) {
			hostLink = game.socketThread;
			assertEquals(13, game.gameMode);
			assertNull(host.link);
		}

		// The joiner's next update hands its end over; the host's setup bytes then reach it.
		joiner.update(0);
		assertNull(joiner.link);
		assertEquals(5, game.gameMode);
		assertNotSame(hostLink, game.socketThread);
		hostLink.beginWrite(3);
		hostLink.output.writeByte(2);
		hostLink.output.writeByte(3);
		hostLink.output.writeByte(1);
		hostLink.flushOutput();
		await("joiner picks blue", new Callable() {
			public Object call() { return Boolean.valueOf(game.pendingAction == 0 && game.selectedPlayer == 1); }
		}, 5000);
		assertEquals(2, game.selectedDifficulty);
		assertEquals(3, game.selectedOpponents[0]);

		// The joiner picks blue and waits for the level; the host leaving shows the error.
		await("blue carousel", new Callable() {
			public Object call() { return Boolean.valueOf(game.phase == 2 && game.selectionTimer == -1); }
		}, 5000);
		GameHarness.press(Canvas.LEFT);
		GameHarness.press(Canvas.FIRE);
		await("joiner waits for the level", new Callable() {
			public Object call() { return Boolean.valueOf(game.pendingAction == 4); }
		}, 5000);
		hostLink.close();
		await("connection error", new Callable() {
			public Object call() { return Boolean.valueOf(game.currentMenu == game.errorMenu && game.pendingAction == 0); }
		}, 5000);
		assertTrue(game.socketThread.finished);
	}

	static void awaitResult(final Server server) throws Exception {
		await("handshake result", new Callable() {
			public Object call() { return Boolean.valueOf(server.state != server.STATE_NONE); }
		}, 5000);
		// The connect thread sets the state, then the status line, under the server's lock.
		synchronized (server.lock) {
			assertEquals("Connect failed", server.entries[0]);
			assertNull(server.link);
		}
	}

	@Test
	public void hostRefusesAWrongTokenOrSilence() throws Exception {
		Server server = new Server(LawnDarts.instance.menuScreen);
		server.onEnter();
		String url = url(server);
		// A wrong second token, then no reply within about a second: each time the host listens
		// again once the player selects the dialog.
		new Peer(url, new byte[][] { LawnDarts.LTLT_MAGIC, WRONG });
		awaitResult(server);
		assertEquals(server.STATE_RETRY, server.state);
		server.handleInput(0);
		new Peer(url, new byte[0][]);
		awaitResult(server);
		assertEquals(server.STATE_RETRY, server.state);
		server.handleInput(0);
		// A wrong acknowledgement: the host gives up.
		new Peer(url, new byte[][] { LawnDarts.LTLT_MAGIC, LawnDarts.LAWN_MAGIC, WRONG });
		awaitResult(server);
		assertEquals(server.STATE_FAILED, server.state);
		server.close();
	}

	@Test
	public void joinerRefusesAWrongTokenOrSilence() throws Exception {
		byte[][][] scripts = { { WRONG }, { LawnDarts.LTLT_MAGIC, LawnDarts.LAWN_MAGIC, WRONG }, {} };
		int[] results = new int[3];
		for (int i = 0; i < 3; i++) {
			Peer peer = new Peer(null, scripts[i]);
			while (peer.address == null)
				Thread.sleep(20);
			long start = System.currentTimeMillis();
			ServerSearch search = join(null, peer.address);
			assertEquals("Connect error", search.entries[0]);
			assertNull(search.link);
			results[i] = search.resultState;
			if (i == 2)
				assertTrue(System.currentTimeMillis() - start >= 5000);
		}
		// Only the wrong acknowledgement sends the joiner back to the menu.
		assertEquals(0, results[0]);
		assertEquals(1, results[1]);
		assertEquals(0, results[2]);
	}

	@Test
	public void hostListensAgainDuringAHandshakeAndTakesTokensInHalves() throws Exception {
		final Server server = new Server(LawnDarts.instance.menuScreen);
		server.onEnter();
		String url = url(server);
		final BluetoothServer connector = server.connector;
		// Listening again is asked for while the first client's handshake waits for the lock.
		synchronized (server.lock) {
			new Peer(url, new byte[][] { LawnDarts.LTLT_MAGIC, WRONG });
			await("client accepted", new Callable() {
				public Object call() { return Boolean.valueOf(connector.connection != null); }
			}, 5000);
			connector.start(UUID, server);
		}
		awaitResult(server);
		// The next client sends each token in two halves.
		new Peer(url, new byte[][] { LawnDarts.LTLT_MAGIC, LawnDarts.LAWN_MAGIC, LawnDarts.ACK_BYTES }, 200);
		await("client connected", new Callable() {
			public Object call() { return Boolean.valueOf(server.state == server.STATE_CONNECTED); }
		}, 5000);
		server.close();
	}

	@Test
	public void leavingTheHostEndsItsConnectQuietly() throws Exception {
		final Server server = new Server(LawnDarts.instance.menuScreen);
		server.onEnter();
		String url = url(server);
		// Left during a handshake.
		new Peer(url, new byte[][] { LawnDarts.LTLT_MAGIC });
		await("handshake running", new Callable() {
			public Object call() { return Boolean.valueOf(server.link != null); }
		}, 5000);
		Thread handshake = watch(server.thread);
		server.onExit();
		handshake.join(5000);
		// Left before a client came: the client is let go.
		server.onEnter();
		Thread accept = server.connector.acceptThread;
		server.onExit();
		Peer late = new Peer(url, new byte[0][]);
		late.thread.join(5000);
		assertFalse(late.thread.isAlive());
		accept.join(5000);
		// Closed while listening, as when the game exits.
		server.onEnter();
		accept = watch(server.connector.acceptThread);
		server.close();
		accept.join(5000);
		assertEquals("[]", uncaught.toString());
	}

	@Test
	public void joinerLeftDuringAHandshakeKeepsItsNextConnect() throws Exception {
		Peer silent = new Peer(null, new byte[0][]);
		// The other host is slow: its handshake outlasts the first connect's wait.
		Peer host = new Peer(null, new byte[][] { LawnDarts.LTLT_MAGIC, LawnDarts.LAWN_MAGIC, LawnDarts.ACK_BYTES }, 2000);
		while (silent.address == null || host.address == null)
			Thread.sleep(20);
		final ServerSearch search = new ServerSearch(null);
		search.connector = new SppConnector();
		Thread first = watch(connect(search, silent.address));
		await("handshake running", new Callable() {
			public Object call() { return Boolean.valueOf(search.link != null); }
		}, 5000);
		// The player leaves, comes back and picks another host while the first connect still waits.
		search.onExit();
		connect(search, host.address).join(15000);
		first.join(5000);
		assertEquals("Connect success", search.entries[0]);
		synchronized (search.lock) {
			assertEquals(search.STATE_CONNECTED, search.resultState);
			assertNotNull(search.link);
		}
		assertEquals("[]", uncaught.toString());
		search.release();
	}

	/** The devices an inquiry found: the first at address, the others at no device. */
	static DiscoveredDevice[] found(BluetoothDiscovery discovery, String address, int count) {
		DiscoveredDevice[] devices = new DiscoveredDevice[count];
		for (int i = 0; i < count; i++) {
			devices[i] = new DiscoveredDevice(new RemoteDevice(i == 0 ? address : "00000000000" + i) {}, discovery);
			devices[i].transID = i < 2 ? i + 1 : 0;
			discovery.devices.addElement(devices[i]);
		}
		// The first two are being searched, as after the inquiry.
		discovery.searchIndex = 2;
		discovery.pendingSearches = 2;
		return devices;
	}

	@Test
	public void discoveryListsOnlyServersOnceEverySearchHasEnded() throws Exception {
		BluetoothDiscovery discovery = new BluetoothDiscovery(UUID);
		ServerSearch search = new ServerSearch(null);
		search.discovery = discovery;
		discovery.listener = search;
		Peer host = new Peer(null, new byte[0][]);
		while (host.address == null)
			Thread.sleep(20);
		found(discovery, host.address, 2);
		final Thread waiter = new Thread(discovery);
		waiter.start();
		await("waiting for the searches", new Callable() {
			public Object call() { return Boolean.valueOf(waiter.getState() == Thread.State.TIMED_WAITING); }
		}, 5000);
		// The server's search ends first; the other device has no game.
		discovery.serviceSearchCompleted(1, DiscoveryListener.SERVICE_SEARCH_COMPLETED);
		waiter.join(300);
		assertTrue(waiter.isAlive());
		discovery.serviceSearchCompleted(2, DiscoveryListener.SERVICE_SEARCH_NO_RECORDS);
		waiter.join(5000);
		// Header, the server and Cancel.
		assertEquals(3, search.count);

		// A device without the game leaves the list while two more wait: the next one is searched.
		discovery = new BluetoothDiscovery(UUID);
		DiscoveredDevice[] devices = found(discovery, host.address, 4);
		discovery.serviceSearchCompleted(1, DiscoveryListener.SERVICE_SEARCH_NO_RECORDS);
		assertTrue(devices[2].transID != 0);
	}
}
