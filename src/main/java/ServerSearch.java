import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * Lists the Bluetooth servers found and connects to the chosen one on a worker thread. On success
 * the connection is handed to the owner.
 */
public final class ServerSearch extends BaseScreen
    implements Runnable, ConnectionListener
{

	/*
	Constants
	 */

	// Various states of the connection
	public int STATE_NONE		= 0;
	/**
	 * These are written into `resultState` by the worker thread under `lock`, and read and reset
	 * by `update`.
	 */
	public int STATE_FAILED	= 1;
	public int STATE_CONNECTED = 2;


	/*
	Game State Data
	 */

    // The parent screen
    public MainMenuScreen owner = null;

    // The discovery instance for this
    public BluetoothDiscovery	discovery	= null;
	public DiscoveredDevice	target		= null;


	/*
	Multithreading
	 */

	// The connector helper class
	public SppConnector connector		= null;
	
	// The lock primitive
	public Object		lock	= new Object();


	/*
	Connection Data
	 */

    // The connect thread
    public Thread connectThread = null;

	// Our connection;
	public StreamLink link = null;

	// State for discovery
	public int searchState = 0;

	// Was cancelled?
	public boolean cancelled = false;
	
	// Connection state back to parent
	public int resultState = STATE_NONE;

    /**
     * `owner` is assigned after `buildMenu`.
     */
    public ServerSearch(MainMenuScreen owner)
    {
        // Initialize base class
        super(owner);
        buildMenu();

        this.owner = owner;
    }
    
    // Stops the search and frees the connector
    public final void release()
    {
		// `onExit` runs first, so discovery is stopped and any connection closed before the
		// connector is dropped.
		onExit();
		
        if (this.discovery != null) {
            this.discovery = null;
        }
		
		if (connector != null)
		{
			connector.disconnect();
			connector = null;
		}
		
    }

    // Builds the menu (static piece)
    private void buildMenu()
    {
        // Cancel is the last item. `handleInput` treats the last index as leaving the screen.
        setCapacity(2);
        addItem("Looking for servers", false);
        addItem("Cancel", true);
        setCyclic(true);
    }

    // Custom drawing
    public final void draw(Graphics g)
    {
        // Held while drawing because the worker thread rewrites `entries` under the same lock.
        synchronized(lock) {
        super.draw(g);
        }
        
        // Skip the first render frame, then actually start discovery
        if (searchState == 1) searchState = 2;
    }

    // Handles key strokes
    public final boolean handleKey(int keyCode)
    {
        synchronized(lock) {
        return super.handleKey(keyCode);
        }
    }

    public final void update(int y)
    {
        // Check state
        synchronized (lock)
        {
            super.update(y);
            // Discovery starts only once `draw` has moved the state from 1 to 2, so the "Please
            // wait" menu has been shown at least once. State 3 marks that it has started.
            if (searchState == 2)
            {
                if (connector == null)
                    connector = new SppConnector();

                if (discovery == null) {
                    discovery = new BluetoothDiscovery("63228B30ADAC11DBABBD0800200C9A66");
                    discovery.startDiscovery(this);
                }

                // Change menu
                buildMenu();
                searchState = 3;
            }
            // The result from the worker is handled on the next update. Only a rejected
            // acknowledgement (`handshake` returning -2) becomes `STATE_FAILED`.
            if (resultState == STATE_FAILED)
            {
                if (owner.currentMenu != null)
                {
                    owner.currentMenu.dismiss();
                }
                owner.resumeRequested = true;
            }
            else if (resultState == STATE_CONNECTED && link != null)
            {
                // Hand the connection over to the owner
                owner.joinMatch(link);
                // Cleared so that `releaseConnection` does not close the link the owner now holds.
                link = null;
            }
            // Reset so that each result is acted on only once.
            resultState = STATE_NONE;
        }
    }

    // When an option is selected
    public final void handleInput(int selected)
    {
        // Find out which option we're currently selecting
        if (selected == selectableCount-1 || this.discovery == null)
        {
            // Leave this screen
            owner.handleEvent(this, -1);
        }
		else if (connectThread == null)
		{
			// A new connect thread starts only while `connectThread` is null. One that `onExit`
			// left running publishes nothing and keeps to its own connection.
			if (selected < this.discovery.getDeviceCount()) {
				entries[0] = ("Connecting");
				// Fire up the connect thread
				target = discovery.getDevice(selected);
				connectThread = new Thread(this);
				connectThread.start();
			}
		} 
    }

    /**
     * On first entry a placeholder is shown and discovery is deferred through `searchState`. On
     * later entries the menu is rebuilt and discovery restarted, and if the restart throws,
     * whatever was found so far is listed.
     */
    public final void onEnter()
    {
        // Check if the discovery has been created yet
        if (this.discovery == null) {
            synchronized (lock) {
                setCapacity(1);
                addItem("Please wait", false);
                setCyclic(true);
            }
          
            // Request search mode
            searchState = 1;
        }
        else
            buildMenu();

        // Start up the discovery
        synchronized(lock) {
        if (this.discovery != null) {
            try {
                this.discovery.startDiscovery(this);
            } catch (Exception e) {
                showServerList();
            }
        }
        }
    }

    public final void onExit()
    {
        // Cancel the worker thread
        if (connectThread != null) {
            // A running worker keeps going, but with `connectThread` null it publishes no result
            // when it finishes.
            connectThread = null;
        }
        
        buildMenu();

        // Stop existing discovery
        synchronized(lock) {
        if (this.discovery != null) {
            try {
                this.discovery.stopDiscovery();
            } catch (Exception e) {
            }
            this.discovery.clearDevices();
        }
        }
        
        target = null;
        // The connection is closed last, after discovery has been stopped and the device list
        // cleared.
        releaseConnection();
    }

    // Function to disconnect (and dispose of the connection)
    private void releaseConnection()
    {
        synchronized(lock) {
        if (connector != null)
            connector.closeConnection();
        if (link != null) {
            link.disconnect();
            link = null;
        }
        }
    }

    /**
     * The items are a header, one per device, and Cancel. Three devices give 5 items; none gives
     * 2, which shows "No servers". The arrays are built outside `lock`, and only the menu update
     * is locked.
     */
    public final void showServerList()
    {
        String[] text = new String[discovery.getDeviceCount()+2];
        boolean[] option = new boolean[discovery.getDeviceCount()+2];

        text[0] = (text.length == 2 ? "No servers" : "Found servers");
        option[0] = false;
        
        for (int i=0; i < discovery.getDeviceCount(); i++) {
            // Get the name to display
            text[i+1] = discovery.getDevice(i).getName();
            // A device with no name is listed as "Unknown".
            if (text[i+1] == null)
                text[i+1] = "Unknown";
            option[i+1] = true;
        }

        text[text.length-1] = "Cancel";
        option[text.length-1] = true;

        synchronized(lock) {
            // Clear the menu items
            this.clearItems();

            // Setup interface
            final int stat = discovery.inquiryStatus;
            // A nonzero inquiry status only changes the first label, and the cleared menu is left
            // empty.
            if (stat != 0) {
                this.entries[0] = ("Unknown Error");
            } else {
                // Setup the menu
                setCapacity(text.length);
                for (int i=0; i < text.length; i++)
                    addItem(text[i], option[i]);
                setCyclic(true);
            }
        }
    }

	/**
	 * The exchange is: receive LTLT and echo it, receive LAWN and echo it, receive the ack bytes
	 * and echo them. Each wait polls up to 500 times at 10 ms, about 5 s. The result is -1 on a
	 * timeout or wrong magic, -2 on a wrong ack, and 1 on success. IO errors and interrupts
	 * propagate to `run`.
	 */
	private static int handshake(StreamLink connection) throws Exception
	{
		byte[] ack = new byte[4];
		int i;

		// Do handshake: Recv magic
		for (i=0; i < 500 && connection.available() == 0; i++)
			Thread.sleep(10);
		// `i` reaching 500 means the loop ran out without any bytes arriving.
		if (i == 500)
			return -1;
		connection.input.readFully(ack, 0, 4);
		for (i=0; i < 4; i++) {
			if (ack[i] != LawnDarts.LTLT_MAGIC[i])
				return -1;
		}

		// Send reply
		connection.output.write(LawnDarts.LTLT_MAGIC, 0, 4);
		connection.output.flush();

		// Do handshake: Recv magic
		for (i=0; i < 500 && connection.available() == 0; i++)
			Thread.sleep(10);
		if (i == 500)
			return -1;
		connection.input.readFully(ack, 0, 4);
		for (i=0; i < 4; i++) {
			if (ack[i] != LawnDarts.LAWN_MAGIC[i])
				return -1;
		}

		// Send reply
		connection.output.write(LawnDarts.LAWN_MAGIC, 0, 4);
		connection.output.flush();

		// Do handshake: Recv ACK
		for (i=0; i < 500 && connection.available() == 0; i++)
			Thread.sleep(10);
		if (i == 500)
			return -1;
		connection.input.readFully(ack, 0, 4);
		for (i=0; i < 4; i++) {
			if (ack[i] != LawnDarts.ACK_BYTES[i])
				return -2;
		}

		// Send reply
		connection.output.write(LawnDarts.ACK_BYTES, 0, 4);
		connection.output.flush();

		return 1;
	}


	/*
	Background thread that connects to the selected server
	 */
    public final void run()
    {
		int result = 0;
		// This thread's connection: `onExit` and a later connect thread also set `link`.
		StreamLink conn;

		// Taken under `lock` because `releaseConnection` and `cancelConnect` use `link` from other
		// threads.
		synchronized(lock)
		{
			// Drop any previous connection
			if (link != null)
			{
				link.disconnect();
				link = null;
			}
		}

		// Connect to target; if this fails, link stays null
		try
		{
			// A failed connect is ignored here. It shows up as a null connection below.
			connector.connect(target);
		}
		catch (IOException ex)
		{
		}

		// Get connection
		synchronized(lock)
		{
			// Taken out of the connector under `lock`, so that `cancelConnect` sees either the
			// connector's connection or `link`.
			link = conn = connector.connection;
			connector.clearConnection();
		}

		// Handshake connection!
		if (conn != null)
		{
			cancelled = false;
			// While this listener is set, `onLinkFailed` aborts the handshake. It is cleared once
			// the handshake succeeds.
			conn.listener = this;
			try
			{
				result = handshake(conn);
			}
			catch (Exception ex)
			{
			}

			// Cancelled by the user?
			if (cancelled || result < 1)
			{
				conn.disconnect();
				conn = null;
			}
			else
			{
				// We are connected!
				conn.listener = null;
			}
		}


		// Setup the result
		synchronized(lock)
		{
			// A `connectThread` other than this one means `onExit` ran meanwhile, so the result is
			// dropped and its connection closed.
			if (connectThread == Thread.currentThread())
			{
				link = conn;
				if (link == null)
				{
					// Timeouts and wrong magic (-1) only change the label. The owner is told only
					// about -2.
					if (result == -2)
						resultState = STATE_FAILED;

					this.entries[0] = ("Connect error");
				}
				else
				{
					// Allow click back
					resultState = STATE_CONNECTED;
					this.entries[0] = ("Connect success");
				}

				// Dispose the result thread
				connectThread = null;
			}
			else if (conn != null)
				conn.disconnect();
		}
	}

	private void cancelConnect()
	{
		// Set before closing, so that `run` treats the resulting stream failure as a cancel.
		cancelled = true;

		// Disconnect to cause stream failure
		synchronized(lock)
		{
			if (connector != null)
				connector.closeConnection();
			if (link != null) {
				try {
					link.close();
				} catch (IOException ex) {
				}
			}
		}
	}

	/**
	 * Any callback arriving during the handshake cancels it.
	 */
	public final void onLinkFailed(StreamLink connection)
	{
		// Aborts the handshake in progress
		cancelConnect();
	}
}
