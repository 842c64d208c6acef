import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.sensor.Data;
import javax.microedition.sensor.SensorConnection;
import javax.microedition.sensor.SensorInfo;
import javax.microedition.sensor.SensorManager;

/**
 * The motion control, despite its name. It reads the phone's accelerometer (JSR-256) on its own
 * thread and, while motion is enabled and a screen is set, sends each reading to that screen's
 * DartGameScreen.onMotion as a ColorState: `first` is the tilt, the measured acceleration in g
 * (1.0 = 9.81 m/s^2), and `third` is the swing velocity in g-seconds (1.0 = 9.81 m/s), both 16.16.
 */
public final class AudioPlayer implements Runnable
{
	// Standard gravity in m/s^2, the unit the readings are divided by.
	public static final double GRAVITY = 9.81;

	public SensorConnection sensor = null;
	public Thread thread = null;
	public volatile boolean running = false;
	public volatile boolean motionEnabled = false;
	// Where readings go; null sends none.
	public volatile Component screen = null;
	// Set by setScreen: the next reading is taken as the phone at rest.
	public volatile boolean resting = false;

	/**
	 * Opens the first accelerometer found. Returns false when the phone has none or it cannot be
	 * opened.
	 */
	public final boolean open()
	{
		SensorInfo[] infos = SensorManager.findSensors("acceleration", null);
		if (infos.length == 0)
			return false;
		try
		{
			sensor = (SensorConnection) Connector.open(infos[0].getUrl());
		}
		catch (IOException e)
		{
			return false;
		}
		return true;
	}

	public final void close()
	{
		try
		{
			sensor.close();
		}
		catch (IOException e)
		{
		}
		sensor = null;
	}

	public final void start()
	{
		running = true;
		thread = new Thread(this);
		thread.start();
	}

	/**
	 * Ends the reading thread and waits for it, so close may follow.
	 */
	public final void stop()
	{
		running = false;
		try
		{
			thread.join();
		}
		catch (InterruptedException e)
		{
		}
	}

	public final void enableMotion()
	{
		motionEnabled = true;
	}

	public final void disableMotion()
	{
		motionEnabled = false;
	}

	/**
	 * 0: no sensor open, 1: sensor open but motion disabled, 2: motion in use.
	 */
	public final int getMotionState()
	{
		if (sensor == null)
			return 0;
		if (!motionEnabled)
			return 1;
		return 2;
	}

	/**
	 * Sends the readings to the given DartGameScreen from now on, or none when null. The phone is
	 * taken to be at rest at the first reading after this, where the swing velocity starts at 0.
	 */
	public final void setScreen(Component target)
	{
		resting = true;
		screen = target;
	}

	/**
	 * Vibrates for the 16.16 duration in seconds, when the Vibration option is on.
	 */
	public final void vibrate(int duration)
	{
		if (LawnDarts.instance.vibrateOn)
			LawnDarts.instance.mainCanvas.vibrate(FixedMath.integerPart(FixedMath.multiply(duration, FixedMath.fromInt(1000))));
	}

	public final void run()
	{
		ColorState reading = new ColorState();
		// The acceleration at rest (gravity), the swing velocity, both in g and g-seconds.
		double restX = 0, restY = 0, restZ = 0;
		double speedX = 0, speedY = 0, speedZ = 0;
		long lastTime = 0;
		try
		{
			while (running)
			{
				Component target = screen;
				if (target == null || !motionEnabled)
				{
					// Nothing to send: the sensor is not read.
					Thread.sleep(50);
					continue;
				}
				Data[] data = sensor.getData(1, -1, true, false, false);
				long time = data[0].getTimestamp(0);
				double x = data[0].getDoubleValues()[0] / GRAVITY;
				double y = data[1].getDoubleValues()[0] / GRAVITY;
				double z = data[2].getDoubleValues()[0] / GRAVITY;
				if (resting)
				{
					resting = false;
					restX = x;
					restY = y;
					restZ = z;
					speedX = 0;
					speedY = 0;
					speedZ = 0;
				}
				else
				{
					// The velocity gains the acceleration beyond the resting one over the time
					// step.
					double seconds = (time - lastTime) / 1000.0;
					speedX += (x - restX) * seconds;
					speedY += (y - restY) * seconds;
					speedZ += (z - restZ) * seconds;
				}
				lastTime = time;
				reading.first.set((int) (x * 65536), (int) (y * 65536), (int) (z * 65536));
				reading.third.set((int) (speedX * 65536), (int) (speedY * 65536), (int) (speedZ * 65536));
				((DartGameScreen) target).onMotion(reading);
			}
		}
		catch (InterruptedException e)
		{
		}
		catch (IOException e)
		{
		}
	}
}
