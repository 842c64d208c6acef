/*
 * Runs the MIDP frame loop on its own thread and passes input and drawing on to the current
 * Component. keyPressed and keyReleased arrive on the UI thread, map codes through mapKey into two
 * fixed 10-slot queues, and each frame drains those queues in order while holding their locks. Per
 * frame, beginFrame moves the screen's state from 0 to 1, updateFrameTime calls onKey with the
 * elapsed milliseconds and sets it to 2, and endFrame returns it to 0; repaint and serviceRepaints
 * draw in between. Record stores are wrapped as streams and kept in recordStores until closed.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Handles message dispatch for MIDP input and
 * top Canvas level for rendering.
 */
public final class GameCanvas extends Canvas implements Runnable, CommandListener
{
	/**
	 * Mapped codes of presses since the last frame. keyPressed and the loop both lock this array,
	 * and presses past the tenth in one frame are dropped.
	 */
	public int[] pressedKeys = new int[ 10 ];
	public int pressedCount = 0;
	
	/**
	 * Same scheme for releases, with its own lock and limit of ten.
	 */
	public int[] releasedKeys = new int[ 10 ];
	public int releasedCount = 0;

	/**
	 * 0 means no frame has been timed yet; updateFrameTime then takes the current time, so the
	 * first duration is 0 and that frame is skipped.
	 */
	public long lastFrameTime = 0;
	
	public Component currentScreen;
	
	public boolean running;
	
	/**
	 * Set by start and cleared at the top of each loop frame; paint draws nothing while it is set,
	 * so the screen is not drawn before the loop runs.
	 */
	public boolean repaintPending;
	
	// The thread that `start` started last; an older loop ends when it sees another one here.
	public Thread loopThread;
	
	public MIDlet midlet;
	public Display display;
	
	public Hashtable recordStores = new Hashtable();
	
	public GameCanvas( MIDlet m, Display d )
	{
		midlet = m;
		display = d;
		
		lastFrameTime = 0;
		running = false;
	}
	
	/**
	 * Starts the game loop when the canvas is shown.
	 */
	public final void showNotify()
	{
		start();
	}
	
	/**
	 * Stops the game loop when the canvas is hidden.
	 */
	public final void hideNotify()
	{
		stop();
	}
	
	/**
	 * Exits the old screen, lets one repaint finish, swaps screens, runs the garbage collector and
	 * pauses 100 ms before onEnter. Holding the canvas lock stops the loop from dispatching keys
	 * or timing a frame partway through the swap.
	 */
	public final synchronized void setScreen( Component s )
	{
		if ( currentScreen != null )
			currentScreen.onExit();

		repaint();
		serviceRepaints();
		
		currentScreen = s;
		
		System.gc();
		
		try
		{
			Thread.sleep( 100 );
		}
		catch ( InterruptedException e ) { }
		
		if ( currentScreen != null )
			currentScreen.onEnter();
	}
	
	public final synchronized void start()
	{
		// A second start while running does nothing, so each stop and start cycle makes one loop
		// thread.
		if ( running == true )
			return;
		
		lastFrameTime = 0;
		running = true;
		
		repaintPending = true;
		
		display.setCurrent( this );
		
		loopThread = new Thread( this );
		loopThread.start();
	}
	
	public final synchronized void stop()
	{
		if ( running == false )
			return;
		
		// The loop thread ends at its next check of running; a later start calls onEnter again
		// when the new thread begins.
		running = false;

		if ( currentScreen != null )
			currentScreen.onExit();
	}
	
	public final void detachScreen()
	{
		// Unlike stop, this skips onExit and drops the screen.
		running = false;

		currentScreen = null;
	}
	
	/**
	 * Main loop: advances the current screen, dispatches queued
	 * key events and repaints.
	 */
	public final void run()
	{
		try
		{
			Thread.sleep( 10 );
		}
		catch ( InterruptedException e ) { }
		
		// Each loop thread enters the screen once when it starts, matching the onExit in stop.
		if ( currentScreen != null )
			currentScreen.onEnter();

		while ( running == true && loopThread == Thread.currentThread() )
		{
			try
			{
				Thread.sleep( 10 );
			}
			catch ( InterruptedException e ) { }
			
			beginFrame();

			updateFrameTime();
			
			repaintPending = false;
			
			synchronized ( this )
			{
				if( currentScreen != null )
				{
					{
						synchronized( pressedKeys )
						{
							// Presses are dispatched before releases, so a press and a release in
							// the same frame reach the screen in that order.
							for( int i = 0; i < pressedCount; i++ )
								currentScreen.onPointerPress( pressedKeys[ i ] );
							
							pressedCount = 0;
						}
						
						synchronized( releasedKeys )
						{
							for( int i = 0; i < releasedCount; i++ )
								currentScreen.onPointerRelease( releasedKeys[ i ] );
							
							releasedCount = 0;
						}
					}
				}
			}
			
			repaint();
			serviceRepaints(); // Forces the pending repaint to complete now.
			
			endFrame();
		}
	}
	
	private synchronized void beginFrame()
	{
		// Only a screen at state 0 is moved to 1; a screen still at 1 or 2 is left as it is.
		if ( currentScreen != null && currentScreen.state == 0 && currentScreen != null )
			currentScreen.state = 1;
	}

	private synchronized void endFrame()
	{
		if ( currentScreen != null && currentScreen.state == 2 && currentScreen != null )
			currentScreen.state = 0;
	}
	
	// Not synchronized: setScreen, called from the frame loop under the canvas lock, waits in
	// serviceRepaints for this paint.
	public final void paint( Graphics g )
	{
		if ( repaintPending == true )
			return;
		
		if ( currentScreen != null )
			currentScreen.draw( g );
	}
	
	private synchronized void updateFrameTime()
	{
		if ( currentScreen == null )
			return;
		
		// Example: with frames 16 ms apart, onKey gets 16. After a 1500 ms stall that frame is
		// skipped, but lastFrameTime still moves on, so the next frame measures from now.
		if ( lastFrameTime == 0 )
			lastFrameTime = System.currentTimeMillis();

		long newStartFrameTime = System.currentTimeMillis();
		int duration = (int) ( newStartFrameTime - lastFrameTime );
	
		// Skip frames with no elapsed time or an elapsed time of a second or more.
		if ( duration > 0 && duration < 1000 )
		{
			if ( currentScreen.state == 1 )
			{
				currentScreen.onKey( duration );
				
				// onKey may leave currentScreen null, hence the second check.
				if ( currentScreen != null )
					currentScreen.state = 2;
			}
		}
		
		lastFrameTime = newStartFrameTime;
	}

	public final boolean vibrate( int d )
	{
		return display.vibrate( d );	
	}
	
	public final void keyPressed( int keyCode )
	{
		int action = keyCode;
		
		action = mapKey( action );
		
		synchronized( pressedKeys )
		{
			if( pressedCount < pressedKeys.length )
			{
				pressedKeys[ pressedCount ] = action;
				pressedCount++;
			}
		}
	}
	
	public final void keyReleased( int keyCode )
	{
		int action = keyCode;
		
		action = mapKey( action );
		
		synchronized( releasedKeys )
		{
			if( releasedCount < releasedKeys.length )
			{
				releasedKeys[ releasedCount ] = action;
				releasedCount++;
			}
		}
	}

	/**
	 * Returns the first record of the store as a stream, creating the store if missing. It returns
	 * null when the store has no records, and in that case the store is already closed. A non-null
	 * stream keeps the store open until the same stream is passed to closeRecordInput.
	 */
	public final InputStream openRecordInput( String recordStoreName )
        throws Exception
    {
		ByteArrayInputStream is = null;
        
        RecordStore rs = RecordStore.openRecordStore( recordStoreName, true );
        
        RecordEnumeration re = rs.enumerateRecords( null, null, false );
        
        if ( re.hasNextElement() )
        {
			is = new ByteArrayInputStream( re.nextRecord() );
			
			re.destroy();
			
			recordStores.put( is, rs );
        }
        else
        {
              re.destroy();
              rs.closeRecordStore();   
        }
        
        return is;
    }

    /**
     * Starts the store afresh: any old store is deleted, with a failure such as no store existing
     * ignored, and a new one is opened. Written bytes stay in memory and only reach the store as
     * one record in closeRecordOutput.
     */
    public final OutputStream openRecordOutput( String recordStoreName )
        throws Exception
    {
		// Delete existing record store.
		try
		{
			RecordStore.deleteRecordStore( recordStoreName );
		}
		catch ( Exception e )
		{
		}
		
		RecordStore rs = RecordStore.openRecordStore( recordStoreName, true );
        
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		
        recordStores.put( os, rs );
        
        return os;
    }

    public final void closeRecordInput( InputStream is )
        throws Exception
    {
        RecordStore rs = (RecordStore) recordStores.get( is );
        
        if( rs != null )
        {
            rs.closeRecordStore();

            recordStores.remove( is );
        }
    }

    public final void closeRecordOutput( OutputStream os )
        throws Exception
    {
        RecordStore rs = (RecordStore) recordStores.get( os );
        
        if( rs != null )
        {
			ByteArrayOutputStream bos = (ByteArrayOutputStream) os;
        	
			try
			{
				// The store is closed and unmapped in finally, even if addRecord throws.
				rs.addRecord( bos.toByteArray(), 0, bos.size() );
			}
			finally
			{
				rs.closeRecordStore();
				
				recordStores.remove( os );
			}
        }
    }

	/**
	 * Turns a raw key code into the value screens receive: -23 named OK becomes 8, the two
	 * softkeys become 2000 and 2001, and -11 becomes 2002. Star, pound and digit codes pass
	 * unchanged; otherwise a nonzero game action is used, else the raw code. A -23 key with
	 * another name falls through to the later tests.
	 */
	private int mapKey( int action )
	{
		if ( action == -23 )
		{
			String keyName = getKeyName( action );

			if ( keyName.compareTo( "OK" ) == 0 )
				return 8;
		}
		else if ( action == -6 ) // Left softkey
		{
			return ( 2000 );
		}
		else if ( action == -7 ) // Right softkey
		{
			return ( 2001 );
		}
		else if ( action == -11 )
		{
			return ( 2002 );
		}

		// Let digit, star and pound keys through unchanged.
		if ( action == 42 || action == 35 || ( action >= 48 && action <= 57 ) )
		{
			return action;
		}
		
		// Map certain keys to abstract actions used in game.
		int gameAction = getGameAction( action );

		if ( gameAction != 0 )
		{
			return gameAction;
		}
		
		return action;
	}

	public final void showError( String s )
	{
		// The alert stays until dismissed, and dismissing it ends the MIDlet through
		// commandAction.
		Alert a = new Alert( "Error" );
		
		a.setTimeout( Alert.FOREVER );
		a.setString( s );
		
		a.setCommandListener( this );
		
		display.setCurrent( a );
	}

	public final void commandAction( Command c, Displayable d )
	{
		if ( c == Alert.DISMISS_COMMAND )
			midlet.notifyDestroyed();
	}
}
