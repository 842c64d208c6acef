import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * The connection thread writes state and entries[0] under lock. handleInput acts on state at the
 * next selection.
 */
public final class Server extends BaseScreen implements ConnectionListener {
	public Object lock;
	public Thread thread;
	public BluetoothServer connector;
	public boolean cancelled;
	public StreamLink link;
	public int state;
	public int STATE_NONE;
	public int STATE_FAILED;
	public int STATE_RETRY;
	public int STATE_CONNECTED;
	public MainMenuScreen game;

    public Server(MainMenuScreen game) {
        super(game);
        this.STATE_NONE = 0;
        this.STATE_FAILED = 1;
        this.STATE_RETRY = 2;
        this.STATE_CONNECTED = 3;
        this.connector = (BluetoothServer)null;
        this.lock = new Object();
        this.game = (MainMenuScreen)null;
        this.thread = (Thread)null;
        this.link = (StreamLink)null;
        this.cancelled = false;
        this.state = this.STATE_NONE;
        // entries[0] is the status line. Every later rewrite of it holds lock.
        this.setCapacity(2);
        this.addItem("Starting Server", false);
        this.addItem("Cancel", true);
        this.setCyclic(true);
        this.game = game;
    }

    public final void close() {
        this.onExit();
        synchronized (this.lock) {
            if (this.connector != null) {
                this.connector.shutdown();
                this.connector = (BluetoothServer)null;
            }

            if (this.link != null) {
                this.link.disconnect();
                this.link = (StreamLink)null;
            }

        }
    }

    public final void draw(Graphics g) {
        // Painting and input take lock, so the status line and state cannot change mid-frame from
        // the connection thread.
        synchronized (this.lock) {
            super.draw(g);
        }

    }

    public final boolean handleKey(int keyCode) {
        synchronized (this.lock) {
            return super.handleKey(keyCode);
        }
    }

    public final void handleInput(int selectedIndex) {
        synchronized (this.lock) {
            super.handleInput(selectedIndex);
        	// FAILED is set only after a final ack mismatch and returns to the game. RETRY
        	// follows other failures and restarts listening. CONNECTED hands the link to the game.
        	if (this.state == this.STATE_FAILED) {
            if (this.game.currentMenu != null) {
                this.game.currentMenu.dismiss();
            }

            this.game.resumeRequested = true;
        	} else if (this.state == this.STATE_RETRY) {
            if (this.connector != null) {
                this.connector.closeConnection();
                this.connector.start("63228B30ADAC11DBABBD0800200C9A66", this);
            }
        	} else if (this.state == this.STATE_CONNECTED && this.link != null) {
            this.game.hostMatch(this.link);
            // Dropping the reference keeps close from disconnecting the link the game now owns.
            this.link = (StreamLink)null;
        	}
            // Reset after any selection, so each outcome is acted on once.
            this.state = this.STATE_NONE;
        }
    }

    public final void onEnter() {
        if (this.connector == null) {
            this.connector = new BluetoothServer();
        }

        synchronized (this.lock) {
            this.entries[0] = "Awaiting client";
            if (this.connector != null) {
                this.connector.start("63228B30ADAC11DBABBD0800200C9A66", this);
            }

        }
    }

    public final void onExit() {
        if (this.connector != null) {
            this.connector.requestStop();
        }

    	if (this.thread != null) {
            // The thread is only forgotten, not stopped. runConnect then skips publishing its
            // result, because it checks thread.
            this.thread = (Thread)null;
    	}

        this.closeConnection();
    }

    public final void startConnect(Thread thread) {
        synchronized (this.lock) {
            this.entries[0] = "Client connecting";
        }

        this.thread = thread;
        this.runConnect();
    }

    public final void reportError() {
        synchronized (this.lock) {
            this.entries[0] = "Server error";
        }

    }

    // Exchanges three 4-byte tokens with the client; 1 on success, -1 or -2 on failure
    private static int handshake(StreamLink conn) throws Exception {
        byte[] buffer = new byte[4];
        conn.output.write(LawnDarts.LTLT_MAGIC, 0, 4);
        conn.output.flush();
        int count = 0;

        // Each wait polls available() up to 1000 times with a 1 ms sleep, so it lasts at least one
        // second before timing out.
        for(count = 0; count < 1000 && conn.available() == 0; ++count) {
            Thread.sleep(1L);
        }

        if (count == 1000) {
            return -1;
        }

        conn.input.readFully(buffer, 0, 4);

        int mismatch;
        for(mismatch = 0; mismatch < 4; ++mismatch) {
            if (buffer[mismatch] != LawnDarts.LTLT_MAGIC[mismatch]) {
                return -1;
            }
        }

        conn.output.write(LawnDarts.LAWN_MAGIC, 0, 4);
        conn.output.flush();

        for(count = 0; count < 1000 && conn.available() == 0; ++count) {
            Thread.sleep(1L);
        }

        if (count == 1000) {
            return -1;
        } else {
            conn.input.readFully(buffer, 0, 4);

            for(mismatch = 0; mismatch < 4; ++mismatch) {
                if (buffer[mismatch] != LawnDarts.LAWN_MAGIC[mismatch]) {
                    return -1;
                }
            }

            // The first two rounds return -1 on a timeout or mismatch. Only a wrong reply to this
            // third token returns -2.
            conn.output.write(LawnDarts.ACK_BYTES, 0, 4);
            conn.output.flush();

            for(count = 0; count < 1000 && conn.available() == 0; ++count) {
                Thread.sleep(1L);
            }

            if (count == 1000) {
                return -1;
            } else {
                conn.input.readFully(buffer, 0, 4);

                for(int j = 0; j < 4; ++j) {
                    if (buffer[j] != LawnDarts.ACK_BYTES[j]) {
                        return -2;
                    }
                }

                return 1;
            }
        }
    }

    private void runConnect() {
        // The connection is taken from the connector and cleared there, so it cannot be handed out
        // twice. close clears the connector, which also ends a pending accept.
        StreamLink conn;
        synchronized (this.lock) {
            if (this.link != null) {
                this.link.disconnect();
                this.link = (StreamLink)null;
            }

            if (this.connector != null) {
                this.link = this.connector.connection;
                this.connector.clearConnection();
            }
            conn = this.link;
        }

        // The handshake runs outside lock because it can block for seconds, and paint and input
        // must keep running meanwhile. It uses its own reference, as close and onExit clear link.
        int handshakeResult = 0;
    	if (conn != null) {
            this.cancelled = false;
            // While this is the listener, onLinkFailed cancels the handshake. The listener is
            // cleared once the handshake succeeds.
            conn.listener = this;

            try {
                handshakeResult = handshake(conn);
            } catch (Exception e) {
            }

            // A cancel during the handshake discards the link even if every token matched.
            if (!this.cancelled && handshakeResult >= 1) {
                conn.listener = (ConnectionListener)null;
            } else {
                conn.disconnect();
                conn = (StreamLink)null;
            }
        }

        synchronized (this.lock) {
            // onExit clears thread, and a start after it gives the next accept thread its own.
            if (this.thread == Thread.currentThread()) {
                this.link = conn;
                if (this.link == null) {
                    // -2 maps to FAILED. Timeouts, mismatches and exceptions (result 0) map to
                    // RETRY.
                    this.state = handshakeResult == -2 ? this.STATE_FAILED : this.STATE_RETRY;
                    this.entries[0] = "Connect failed";
                } else {
                    this.state = this.STATE_CONNECTED;
                    this.entries[0] = "Client connected";
                }

                this.thread = (Thread)null;
            }

        }
    }

    private void closeConnection() {
        synchronized (this.lock) {
            if (this.connector != null) {
                this.connector.closeConnection();
            }

            if (this.link != null) {
                this.link.disconnect();
                this.link = (StreamLink)null;
            }

        }
    }

    private void cancelConnect() {
        // Set before taking lock, so runConnect sees it once the handshake returns.
        this.cancelled = true;
        synchronized (this.lock) {
            if (this.connector != null) {
                this.connector.closeConnection();
            }

            if (this.link != null) {
                try {
                    this.link.close();
                } catch (IOException ioException) {
                }
            }

        }
    }

    public final void onLinkFailed(StreamLink conn) {
        // Any onLinkFailed callback received while this is the link's listener aborts the handshake
        // in progress.
        this.cancelConnect();
    }

}
