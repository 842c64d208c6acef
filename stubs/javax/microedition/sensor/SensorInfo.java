package javax.microedition.sensor;

/**
 * Stand-in for the JSR-256 SensorInfo interface, with only the member the game calls: the URL
 * that javax.microedition.io.Connector.open takes to open the sensor.
 */
public interface SensorInfo
{
	public String getUrl();
}
