/**
 * Callback that receives the open StreamLink once a connection is made.
 */
public interface ConnectionListener {
	public void onConnected(StreamLink link);
}
