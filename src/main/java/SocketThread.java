/*
 * Reads length-prefixed packets from a StreamLink on a background thread and hands them one at a
 * time to the game thread. A packet is one size byte followed by that many bytes, read into a
 * fixed buffer. pendingSize then holds the size and the thread waits on lock until notifyReader
 * clears it, so the reader must call notifyReader after reading from input. Writes go through
 * beginWrite, the output stream and flushOutput.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class SocketThread implements Runnable, ConnectionListener
{
	public StreamLink socket = null;
	public boolean failed = false;
	public boolean running = false;
	public boolean finished = false;
	
	public Object lock = new Object();
	public Thread thread = null;
	
	public int pendingSize = 0;
	public DataInputStream input = null;
	public ByteArrayInputStream inputBuffer = null;
	public byte[] inputBytes = null;

	public int outSize = 0;
	public DataOutputStream output = null;
	public ByteArrayOutputStream outputBuffer = null;
	
	public SocketThread( StreamLink s, int maxTransferSize )
	{
		socket = s;
		socket.listener = this;
		
		inputBytes = new byte[ maxTransferSize ];
		inputBuffer = new ByteArrayInputStream( inputBytes );
		input = new DataInputStream( inputBuffer );
		
		outputBuffer = new ByteArrayOutputStream( maxTransferSize );
		output = new DataOutputStream( outputBuffer );
		
		failed = false;
		running = true;
		finished = false;
		
		thread = new Thread( this );
		thread.start();
	}

	public final void run()
	{
		while ( running )
		{
			int size = 0;
			
			try
			{
				// readByte is signed, so sizes above 127 arrive negative and fail the check, as do
				// sizes above the buffer length; either case sets failed.
				size = socket.input.readByte();
				
				if ( size < 0 || size > inputBytes.length )
					throw new IOException( "Invalid packet size" );
				
				socket.input.readFully( inputBytes, 0, size );
				
				// Wait for reader to process the packet.
				synchronized( lock )
				{
					pendingSize = size;
					
					inputBuffer.reset();
					
					// The thread blocks until notifyReader or close signals. Until then
					// pendingSize > 0 tells the reader data is waiting. A close that has already
					// signalled has also cleared running, so the wait is skipped.
					if ( running )
						lock.wait();
				}
			}
			catch ( InterruptedException e )
			{
			}
			catch ( IOException e )
			{
				failed = true;
			}
		}
		
		finished = true;		
	}
	
	public final int getPendingSize()
	{
		synchronized( lock )
		{
			return pendingSize;
		}
	}
	
	public final void notifyReader()
	{
		synchronized( lock )
		{
			pendingSize = 0;
			
			lock.notify();
		}
	}
	
	public final void beginWrite( int packetSize )
	{
		outSize = packetSize;
		
		outputBuffer.reset();
	}
	
	public final void flushOutput()
	{
		try
		{
			// writeByte sends the low 8 bits of outSize, and outSize must not exceed the bytes
			// written to the buffer.
			socket.output.writeByte( outSize );
			socket.output.write( outputBuffer.toByteArray(), 0, outSize );
			socket.output.flush();			
		}
		catch( IOException e )
		{
			failed = true;
		}
	}

	/**
	 * Clears running, closes the socket to end a blocked read, wakes a waiting thread, then polls
	 * every 10 ms until run has set finished.
	 */
	public final void close()
	{
		failed = true;
		
		running = false;
		
		if ( socket != null )
		{
			try
			{
				socket.close();
			}
			catch ( IOException e )
			{
			}
		}
		
		synchronized ( lock )
		{
			lock.notify();
		}
		
		if ( socket != null )
		{
			socket.disconnect();
			
			socket = null;
		}
		
		if ( thread != null )
		{
			while ( ! finished )
			{
				try
				{
					Thread.sleep( 10 );
				}
				catch ( InterruptedException e )
				{
				}
			}
			
			thread = null;
		}
	}

	public final void onLinkFailed( StreamLink s )
	{
		failed = true;
	}
}
