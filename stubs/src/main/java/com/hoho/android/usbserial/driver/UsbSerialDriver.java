// Replacement for the USB serial driver library, which no registry serves: written from its callers in
// SerialController, it knows CDC-ACM devices only.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.io.IOException;

/** A CDC-ACM serial port on a USB device. */
public class UsbSerialDriver
{
	private static final int SET_LINE_CODING_TYPE = 0x21;	// class request to an interface, host to device
	private static final int SET_LINE_CODING = 0x20;

	private final UsbManager mManager;
	private final UsbDevice mDevice;
	private final UsbInterface mControlInterface;	// null when the device has no communication interface
	private final UsbInterface mDataInterface;
	private final UsbEndpoint mReadEndpoint;
	private final UsbEndpoint mWriteEndpoint;
	private volatile UsbDeviceConnection mConnection;

	UsbSerialDriver(UsbManager manager, UsbDevice device, UsbInterface controlInterface,
			UsbInterface dataInterface, UsbEndpoint readEndpoint, UsbEndpoint writeEndpoint)
	{
		mManager = manager;
		mDevice = device;
		mControlInterface = controlInterface;
		mDataInterface = dataInterface;
		mReadEndpoint = readEndpoint;
		mWriteEndpoint = writeEndpoint;
	}

	public void open() throws IOException
	{
		UsbDeviceConnection connection = mManager.openDevice(mDevice);
		if (connection == null)
			throw new IOException("Could not open " + mDevice.getDeviceName());
		mConnection = connection;
		if ((mControlInterface != null && !connection.claimInterface(mControlInterface, true))
				|| !connection.claimInterface(mDataInterface, true))
			throw new IOException("Could not claim the interfaces of " + mDevice.getDeviceName());
	}

	/** Stop bits 1 or 2; parity 0 none, 1 odd, 2 even, 3 mark, 4 space, as CDC numbers them. */
	public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException
	{
		byte[] lineCoding = {
			(byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16), (byte) (baudRate >> 24),
			(byte) (stopBits == 1 ? 0 : stopBits),	// CDC: 0 is one stop bit, 2 is two
			(byte) parity,
			(byte) dataBits };
		int index = mControlInterface != null ? mControlInterface.getId() : 0;
		if (connection().controlTransfer(SET_LINE_CODING_TYPE, SET_LINE_CODING, 0, index, lineCoding,
				lineCoding.length, 1000) < 0)
			throw new IOException("SET_LINE_CODING failed");
	}

	/** Returns how many bytes were written. */
	public int write(byte[] src, int timeoutMillis) throws IOException
	{
		int written = connection().bulkTransfer(mWriteEndpoint, src, src.length, timeoutMillis);
		if (written < 0)
			throw new IOException("Write failed");
		return written;
	}

	/** Returns how many bytes came, 0 when none came in time. */
	public int read(byte[] dest, int timeoutMillis) throws IOException
	{
		return Math.max(connection().bulkTransfer(mReadEndpoint, dest, dest.length, timeoutMillis), 0);
	}

	public void close() throws IOException
	{
		UsbDeviceConnection connection = mConnection;
		mConnection = null;
		if (connection == null)
			return;
		if (mControlInterface != null)
			connection.releaseInterface(mControlInterface);
		connection.releaseInterface(mDataInterface);
		connection.close();
	}

	private UsbDeviceConnection connection() throws IOException
	{
		UsbDeviceConnection connection = mConnection;
		if (connection == null)
			throw new IOException("Port is not open");
		return connection;
	}
}
