/**
 * Callback that receives the StreamLink whose connection has failed.
 */
public interface ConnectionListener {
	public void onLinkFailed(StreamLink link);
}
