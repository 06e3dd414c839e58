// Replacement for the USB serial driver library, which no registry serves: written from its callers in
// SerialController.
package com.hoho.android.usbserial.util;

import com.hoho.android.usbserial.driver.UsbSerialDriver;

import java.io.IOException;
import java.util.Arrays;

/** Reads the port in a loop, handing each chunk to the listener, until stopped or a read fails. */
public class SerialInputOutputManager implements Runnable
{
	private static final int READ_TIMEOUT_MILLIS = 200;

	public interface Listener
	{
		void onNewData(byte[] data);

		void onRunError(Exception e);
	}

	private final UsbSerialDriver mDriver;
	private final Listener mListener;
	private volatile boolean mStopped = false;

	public SerialInputOutputManager(UsbSerialDriver driver, Listener listener)
	{
		mDriver = driver;
		mListener = listener;
	}

	public void stop()
	{
		mStopped = true;
	}

	@Override
	public void run()
	{
		byte[] buffer = new byte[4096];
		try
		{
			while (!mStopped)
			{
				// Only reads; the library's manager also sends data queued with writeAsync in this
				// same loop.
				int length = mDriver.read(buffer, READ_TIMEOUT_MILLIS);
				if (length > 0 && !mStopped)
					mListener.onNewData(Arrays.copyOf(buffer, length));
			}
		}
		catch (IOException e)
		{
			// A read failing once stopped comes from the port being closed, not from a fault.
			if (!mStopped)
				mListener.onRunError(e);
		}
	}
}
