package com.sun.cdc.io.j2me.sensor;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

import javax.microedition.io.Connection;
import javax.microedition.sensor.Data;
import javax.microedition.sensor.SensorConnection;

import com.sun.cdc.io.ConnectionBaseInterface;

/**
 * Stand-in for the phone's accelerometer: the "sensor:" protocol of javax.microedition.io.Connector
 * (MicroEmulator's Connector, and so plain JUnit too, looks up com.sun.cdc.io.j2me.SCHEME.Protocol)
 * and the SensorConnection it opens.
 *
 * It replays readings from the text file named by the system property lawndarts.motion.file,
 * e.g. -Dlawndarts.motion.file=swing.txt. Each non-empty line is one reading, numbers separated
 * by spaces:
 *
 *     x y z [ms]
 *
 * x, y, z: the acceleration the phone measures along its axes in m/s^2 (x right, y up the
 * screen, z out of the screen; lying still on its back it measures 0 0 9.81). ms: milliseconds
 * since the previous reading, 50 when left out. getData waits that long, then returns the
 * reading; after the last line the file starts again from the first. Without the property, or
 * when the file cannot be read, every reading is 0 0 9.81 every 50 ms: the phone lying still.
 */
public class Protocol implements ConnectionBaseInterface, SensorConnection
{
	// Each reading is { x, y, z, ms }.
	private double[][] readings = { { 0, 0, 9.81, 50 } };
	private int next = 0;
	private long time;

	public Connection openPrim(String name, int mode, boolean timeouts)
	{
		String file = System.getProperty("lawndarts.motion.file");
		if (file != null)
		{
			ArrayList<double[]> lines = new ArrayList<double[]>();
			try
			{
				BufferedReader in = new BufferedReader(new FileReader(file));
				String line;
				while ((line = in.readLine()) != null)
				{
					String[] parts = line.trim().split("\\s+");
					if (parts[0].length() == 0)
						continue;
					lines.add(new double[] { Double.parseDouble(parts[0]),
							Double.parseDouble(parts[1]), Double.parseDouble(parts[2]),
							parts.length > 3 ? Double.parseDouble(parts[3]) : 50 });
				}
				in.close();
			}
			catch (IOException e)
			{
			}
			if (lines.size() > 0)
			{
				readings = lines.toArray(new double[0][]);
			}
		}
		time = System.currentTimeMillis();
		return this;
	}

	/**
	 * Returns the next reading, one value per channel, whatever the buffer arguments ask for.
	 */
	public Data[] getData(int bufferSize, long bufferingPeriod, boolean isTimestampIncluded,
			boolean isUncertaintyIncluded, boolean isValidityIncluded) throws IOException
	{
		double[] reading = readings[next];
		next = (next + 1) % readings.length;
		try
		{
			Thread.sleep((long) reading[3]);
		}
		catch (InterruptedException e)
		{
		}
		time += (long) reading[3];
		return new Data[] { new Value(reading[0], time), new Value(reading[1], time),
				new Value(reading[2], time) };
	}

	public void close()
	{
	}

	/** One channel's value of one reading. */
	static class Value implements Data
	{
		private double value;
		private long time;

		Value(double value, long time)
		{
			this.value = value;
			this.time = time;
		}

		public double[] getDoubleValues()
		{
			return new double[] { value };
		}

		public long getTimestamp(int index)
		{
			return time;
		}
	}
}
