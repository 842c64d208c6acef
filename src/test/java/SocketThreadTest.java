/*
 * Joins two SocketThreads over a loopback TCP socket and checks that packets arrive whole and one
 * at a time in both directions, that a closed peer or an oversized packet sets failed, and that
 * close ends the thread. Each end wraps its socket streams in a StreamConnection and a StreamLink.
 * A writer calls beginWrite with the byte count, writes to output, then calls flushOutput. A
 * reader waits until getPendingSize matches, reads from input, then calls notifyReader so the next
 * packet can come in.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.Callable;

import javax.microedition.io.StreamConnection;

import org.junit.Test;

/**
 * Two SocketThreads joined by a loopback socket, as two phones are by their Bluetooth link.
 */
public class SocketThreadTest {
	static StreamLink link(final Socket socket) throws Exception {
		return link(socket.getInputStream(), socket.getOutputStream(), socket);
	}

	/**
	 * The anonymous StreamConnection returns the given streams unchanged. The socket may be null,
	 * as in the last test where in-memory streams are used, and close then does nothing.
	 */
	static StreamLink link(final InputStream in, final OutputStream out, final Socket socket) throws Exception {
		return new StreamLink(new StreamConnection() {
			public InputStream openInputStream() throws IOException { return in; }
			public DataInputStream openDataInputStream() throws IOException { return new DataInputStream(openInputStream()); }
			public OutputStream openOutputStream() throws IOException { return out; }
			public DataOutputStream openDataOutputStream() throws IOException { return new DataOutputStream(openOutputStream()); }
			public void close() throws IOException { if (socket != null) socket.close(); }
		});
	}

	/**
	 * Port 0 lets the system pick a free port. The client's connect completes through the listen
	 * backlog before accept is called, so both ends can be made on one thread. The listener is
	 * closed once the pair exists, and both threads get the same 128 argument.
	 */
	static SocketThread[] pair() throws Exception {
		ServerSocket server = new ServerSocket(0);
		Socket a = new Socket("127.0.0.1", server.getLocalPort());
		Socket b = server.accept();
		server.close();
		return new SocketThread[] { new SocketThread(link(a), 128), new SocketThread(link(b), 128) };
	}

	/**
	 * Polls for up to 5 s until the reader reports a pending packet of exactly size bytes; any
	 * other size, including a merged packet, keeps it waiting.
	 */
	static void awaitPacket(final SocketThread s, final int size) throws Exception {
		GameHarness.waitUntil("a packet of " + size, new Callable() {
			public Object call() { return Boolean.valueOf(s.getPendingSize() == size); }
		}, 5000);
	}

	@Test
	public void packetsArriveWholeAndInTurn() throws Exception {
		SocketThread[] s = pair();
		// The host's setup packet: difficulty, character, flag.
		s[0].beginWrite(3);
		s[0].output.writeByte(2);
		s[0].output.writeByte(1);
		s[0].output.writeByte(1);
		s[0].flushOutput();
		// The next packet waits until the reader has let the first one go.
		s[0].beginWrite(4);
		s[0].output.writeInt(-123456789);
		s[0].flushOutput();
		awaitPacket(s[1], 3);
		// The sleep gives the 4-byte packet time to arrive. A pending size still at 3 afterwards
		// shows the second packet was held back.
		Thread.sleep(100);
		assertEquals(3, s[1].getPendingSize());
		assertEquals(2, s[1].input.readByte());
		assertEquals(1, s[1].input.readByte());
		assertEquals(1, s[1].input.readByte());
		// Releasing the consumed packet here is what lets the 4-byte packet become pending.
		s[1].notifyReader();
		awaitPacket(s[1], 4);
		assertEquals(-123456789, s[1].input.readInt());
		s[1].notifyReader();
		// And back the other way.
		s[1].beginWrite(2);
		s[1].output.writeByte(3);
		s[1].output.writeByte(0);
		s[1].flushOutput();
		awaitPacket(s[0], 2);
		assertEquals(3, s[0].input.readByte());
		assertFalse(s[0].failed);
		assertFalse(s[1].failed);
		s[0].close();
		s[1].close();
	}

	@Test
	public void failsWhenThePeerClosesOrSendsTooMuch() throws Exception {
		final SocketThread[] s = pair();
		// The closing side reports finished at once, but the other side only learns of it when its
		// own read fails.
		s[0].close();
		assertTrue(s[0].finished);
		GameHarness.waitUntil("failed after the peer closed", new Callable() {
			public Object call() { return Boolean.valueOf(s[1].failed); }
		}, 5000);
		s[1].close();

		final SocketThread[] t = pair();
		// Over 127 bytes the one-byte length turns negative and the reader refuses the packet.
		t[0].beginWrite(200);
		t[0].output.write(new byte[200]);
		t[0].flushOutput();
		GameHarness.waitUntil("failed on a 200 byte packet", new Callable() {
			public Object call() { return Boolean.valueOf(t[1].failed); }
		}, 5000);
		t[0].close();
		t[1].close();
	}

	@Test
	public void closeRightAfterAPacketIsReadEndsTheThread() throws Exception {
		final SocketThread[] s = new SocketThread[1];
		final Thread closer = new Thread(new Runnable() {
			public void run() { s[0].close(); }
		});
		// A one-byte packet whose byte is handed over once close has signalled and waits for the end.
		InputStream in = new ByteArrayInputStream(new byte[] { 1, 7 }) {
			// Holds the SocketThread's read until s[0] exists. It then starts close on another
			// thread and waits until that thread sits in a timed wait, so the bytes { 1, 7 }
			// (length 1, payload 7) are delivered only after close has begun waiting.
			public synchronized int read(byte[] b, int off, int len) {
				try {
					while (s[0] == null)
						Thread.sleep(10);
					closer.start();
					while (closer.getState() != Thread.State.TIMED_WAITING)
						Thread.sleep(10);
				} catch (InterruptedException e) {
				}
				return super.read(b, off, len);
			}
		};
		s[0] = new SocketThread(link(in, new ByteArrayOutputStream(), null), 128);
		GameHarness.waitUntil("close returned", new Callable() {
			public Object call() { return Boolean.valueOf(closer.getState() == Thread.State.TERMINATED); }
		}, 5000);
		// Once close has returned, finished must be set, even though the reader had just taken a
		// packet when close began.
		assertTrue(s[0].finished);
	}
}
