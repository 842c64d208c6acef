package javax.microedition.sensor;

/**
 * Stand-in for the JSR-256 SensorManager of a phone, with only the member the game calls. The
 * phone it stands for has one sensor, an accelerometer, found under the quantity "acceleration".
 * Its URL opens through javax.microedition.io.Connector with the "sensor:" protocol handler
 * com.sun.cdc.io.j2me.sensor.Protocol, which replays the readings.
 */
public class SensorManager
{
	private SensorManager()
	{
	}

	public static SensorInfo[] findSensors(String quantity, String contextType)
	{
		if (!"acceleration".equals(quantity))
			return new SensorInfo[0];
		return new SensorInfo[] { new SensorInfo()
		{
			public String getUrl()
			{
				return "sensor:acceleration;contextType=user";
			}
		} };
	}
}
