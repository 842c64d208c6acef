import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.io.StreamConnection;

public final class StreamLink
{
  public DataInputStream input;

  public DataOutputStream output;

  public StreamConnection connection;

  public ConnectionListener listener;


  /**
   * StreamConnection extends both connection types, so these casts always succeed. The listener
   * starts null.
   */
  public StreamLink(StreamConnection connection) throws IOException {
    this.connection = connection;
    this.input = ((InputConnection)this.connection).openDataInputStream();
    try
    {
      this.output = ((OutputConnection)this.connection).openDataOutputStream();
    }
    catch (IOException e)
    {
      // An open stream keeps the connection open, so the input is closed before giving up.
      this.input.close();
      throw e;
    }
    this.listener = null;
  }

  /**
   * Terminates connection. Any callbacks for the connection will no longer work.
   */
  public final void disconnect()
  {
    try
    {
      this.listener = null;

      /* Close out our connection. */
      this.close();
    }
    catch (IOException e)
    {
      // ignore
    }
  }

  /**
   * Gets data that is available on the current connection.
   */
  public final int available()
  {
    try
    {
      // A failure is reported to the listener through onLinkFailed and yields 0, so callers just
      // see no data.
      return this.input.available();
    }
    catch (Exception ex)
    {
      /* If we couldn't read the data, we have a failed connection. */
      if(this.listener != null)
        this.listener.onLinkFailed(this);
      return 0;
    }
  }

  public final void close()
    throws IOException
  {
    // Closes input, output and then the connection. An exception from one is thrown once the
    // rest are closed.
    try
    {
      this.input.close();
    }
    finally
    {
      try
      {
        this.output.close();
      }
      finally
      {
        this.connection.close();
      }
    }
  }
}
