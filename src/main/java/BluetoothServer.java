import java.io.IOException;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.ServiceRegistrationException;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

/**
* Wait for BluetoothClient connections.
*/
public final class BluetoothServer implements Runnable
{
	public Server callback;
	public Thread acceptThread;
	public String port;
	public StreamLink connection;
	public StreamConnectionNotifier netConn;
	public boolean stopped;
	public int failed=0;

	/** release the communication resources */
	public final void shutdown()
	{
		closeConnection();
		if(netConn!=null)
		{
			try
			{
				netConn.close();
			}catch(IOException iox){}
			netConn=null;
		}
	}

	/**
	* Start accepting BluetoothClients.
	* @param port_ the Bluetooth port to accept connections on
	* @param listener notified of the acceptAndOpen
	*/
	public final void start(String port_, Server listener)
	{
		port=port_;
		callback=listener;
		stopped=false;
		// Calling start while an accept is pending only changes port, callback and stopped. The
		// running thread reads them when it finishes.
		if(acceptThread==null)
		{
			// Start the Bluetooth server in a new thread so we don't block the caller
			acceptThread=new Thread(this);
			acceptThread.start();
		}
	}

	/**
	* Request that no connection be kept once the <code>acceptAndOpen</code> returns
	*/
	public final void requestStop()
	{
		stopped=true;
	}

	/**
	* Accept one BluetoothClient connection.
	* Executed in the thread started by <code>start()</code>.
	*/
	public final void run()
	{
		StreamConnection conn=null;
		try
		{
			// The notifier stays open across accepts and is reused, so the port is read only the
			// first time. shutdown closes it.
			if(netConn==null)
			{
				// Make the device discoverable
				LocalDevice.getLocalDevice().setDiscoverable(DiscoveryAgent.GIAC);

				// Open the Bluetooth server socket on the given port
				netConn=(StreamConnectionNotifier) Connector.open("btspp://localhost:"+port);
			}
			conn=netConn.acceptAndOpen();
		} catch(BluetoothStateException btx){
			failed=1;
		} catch(ServiceRegistrationException x){
			failed=1;
		} catch(IOException e){
			failed=1;
		}
		catch(SecurityException s){
			failed=1;
		}
		
		// After an error, reportError is called and startConnect still follows.
		if(conn==null)
			callback.reportError();
		if(!stopped&&conn!=null)
		{
			try
			{
				connection=new StreamLink(conn);
				conn=null;
			} catch(IOException ioe){}
		}
		// An accepted connection that is not kept, after requestStop or a failure to open its
		// streams, is closed.
		if(conn!=null)
		{
			try
			{
				conn.close();
			}catch(IOException iox){}
		}
		
		// acceptThread is cleared before the callback, so a start from inside the callback
		// accepts the next client on a new thread.
		acceptThread=null;
		callback.startConnect(Thread.currentThread());
	}

	/** Release communication resources */
	public final void closeConnection()
	{
		if(connection==null)
			return;
		try
		{
			// Close errors are ignored, and the reference is dropped either way.
			connection.close();
		}catch(IOException fysioe){}
		finally
		{
			connection=null;
		}
	}

	/** Release the connection handle, preserving resources */
	public final void clearConnection()
	{
		// Drops the reference without closing it, so the stream stays open for whoever took it
		// over.
		connection=null;
	}

}
