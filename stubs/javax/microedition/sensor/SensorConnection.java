package javax.microedition.sensor;

import java.io.IOException;

import javax.microedition.io.Connection;

/**
 * Stand-in for the JSR-256 SensorConnection interface, with only the member the game calls. The
 * connection returned by Connector.open for a "sensor:" URL is com.sun.cdc.io.j2me.sensor.Protocol.
 */
public interface SensorConnection extends Connection
{
	/**
	 * Waits for the next readings and returns one Data per channel, for the accelerometer the
	 * channels axis_x, axis_y and axis_z in that order, values in m/s^2.
	 */
	public Data[] getData(int bufferSize, long bufferingPeriod, boolean isTimestampIncluded,
			boolean isUncertaintyIncluded, boolean isValidityIncluded) throws IOException;
}
