package javax.microedition.sensor;

/**
 * Stand-in for the JSR-256 Data interface, with only the members the game calls: the values of
 * one channel and the time (ms) each was measured.
 */
public interface Data
{
	public double[] getDoubleValues();

	public long getTimestamp(int index);
}
