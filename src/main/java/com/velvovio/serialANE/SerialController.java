/*
 * Bridges an AIR application to a USB serial device through functions registered by name in
 * getFunctions. A connect call registers a permission receiver and asks the USB manager for
 * permission on the chosen device. The answer arrives later in mUsbReceiver, which probes the
 * device for serial drivers, opens the first that succeeds at the stored baud rate and starts a
 * background reader. Results reach the application as status events: SERIAL-CONNECT with success
 * or fail, and SERIAL-DATA carrying each received chunk as text. writeData, isConnected and
 * listDevices act on the shared driver, flag and manager fields, while disconnect and dispose
 * close the port and unregister the receiver.
 */
package com.velvovio.serialANE;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialProber;
import com.hoho.android.usbserial.util.SerialInputOutputManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SerialController extends FREContext
{
	private static final String TAG = "VelvoVioANE-UsbSerialConnector";

	/**
	 * Fetched again on each connect and listDevices call; the receiver probes with whichever value
	 * was set last.
	 */
	private UsbManager mUsbManager = null;
	private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
	private SerialInputOutputManager mSerialIoManager;
	private UsbSerialDriver mDriver = null;
	/**
	 * Written by the receiver, by disconnect and by the reader's error callback.
	 */
	private boolean mConnected = false;
	private boolean mUsbReceiverRegistered = false;
	/**
	 * A connect call with two arguments overwrites this, and the value then persists into later
	 * connects that pass fewer arguments.
	 */
	private int mBaudRate = 115200;
	
	private static final String ACTION_USB_PERMISSION = "com.velvovio.USB_PERMISSION";
	/**
	 * Static, so every context shares the intent made by the latest first-time registration.
	 */
	private static PendingIntent mPermissionIntent = null;

	@Override
	public Map<String, FREFunction> getFunctions()
	{
		// Keys are the names the application calls; each function is an inner class working on
		// this context's fields.
		Map<String, FREFunction> functionsToSet = new HashMap<String, FREFunction>();

		functionsToSet.put("connect", new ConnectFunction());
		functionsToSet.put("disconnect", new DisconnectFunction());
		functionsToSet.put("writeData", new WriteToSerialFunction());
		functionsToSet.put("isConnected", new IsConnectedFunction());
		functionsToSet.put("listDevices", new ListDevicesFunction());

		return functionsToSet;
	}

	/**
	 * If wrapping throws, the trace is printed and null is returned; the boolean and string
	 * helpers below behave the same way.
	 */
	private static FREObject returnInt(int rval)
	{
		FREObject retval = null;
		try { retval = FREObject.newObject(rval); } 
		catch (Exception e) 
		{ 
			e.printStackTrace(); 
		}
		return retval;
	}

	private static FREObject returnBoolean(boolean rval)
	{
		FREObject retval = null;
		try { retval = FREObject.newObject(rval); } 
		catch (Exception e) 
		{ 
			e.printStackTrace(); 
		}

		return retval;
	}

	private static FREObject returnString(String msg)
	{
		FREObject retval = null;
		try { retval = FREObject.newObject(msg); } 
		catch (Exception e) 
		{ 
			e.printStackTrace(); 
		}
		return retval;
	}

	private class ConnectFunction implements FREFunction
	{
		@Override
		public FREObject call(FREContext context, FREObject[] args)
		{
			Log.d(TAG, getClass().getSimpleName() + ".call()");

			String deviceName = null;
			
			// With fewer than two arguments the name stays null, so the first attached device is
			// chosen, and the previous baud rate is kept.
			if (args != null && args.length >= 2)	// no restrict on device name, and default baud rate.
			{
				try {
						deviceName = args[0].getAsString();
						mBaudRate = args[1].getAsInt();
					
						// For example, a rate of 0 or -9600 becomes 115200.
						if(mBaudRate <= 0)
							mBaudRate = 115200;
						
					}
					catch (Exception e) {
						Log.d(TAG, "Exception - msg: " + e.getMessage());
						dispatchStatusEventAsync("SERIAL-CONNECT", "fail");
						return null;
					}
			}

			mUsbManager = (UsbManager)context.getActivity().getSystemService(Context.USB_SERVICE);
			
			// The flag keeps repeated connects from registering duplicate receivers until
			// disconnect clears it.
			if (mUsbReceiverRegistered == false)
			{
				mPermissionIntent = PendingIntent.getBroadcast(context.getActivity(), 0, new Intent(ACTION_USB_PERMISSION), 0);
				IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
				context.getActivity().registerReceiver(mUsbReceiver, filter);
				mUsbReceiverRegistered = true;
			}
			
			// try to get permissions for device name..
			for (UsbDevice usbDevice : mUsbManager.getDeviceList().values())
			{
				Log.d(TAG, "UsbDevice name = " + usbDevice.getDeviceName() + " / deviceName = " + deviceName);
				
				// A null or blank name matches the first device the manager lists; otherwise the
				// name must equal the device path exactly.
				if (deviceName == null ||
					deviceName.trim().isEmpty() || 
					usbDevice.getDeviceName().equals(deviceName))
				{
					Log.d(TAG, "Attempting to use UsbDevice with name = " + usbDevice.getDeviceName());
					mUsbManager.requestPermission(usbDevice, mPermissionIntent);
					// The outcome is left to mUsbReceiver, which sends success or fail once the
					// permission request is answered.
					return null;
				}
			}
			
			// No attached device matches the name.
			dispatchStatusEventAsync("SERIAL-CONNECT", "fail");
			return null;
		}
	};

	private class DisconnectFunction implements FREFunction
	{
		@Override
		public FREObject call(FREContext context, FREObject[] args)
		{
			Log.d(TAG, getClass().getSimpleName() + ".call()");

			// disconnect from device
			if(mDriver != null)
			{
				// Stops the reader, then closes the port; a close error is only logged and the
				// driver is dropped anyway.
				stopIoManager();
				try { mDriver.close();	}
				catch (IOException e) {
					Log.d(TAG, "Exception - msg: " + e.getMessage());
					e.printStackTrace();
				}
				mDriver = null;
			}

			mConnected = false;
			
			// Once unregistered, permission answers no longer reach this context until the next
			// connect registers again.
			if (mUsbReceiverRegistered)
			{
				context.getActivity().unregisterReceiver(mUsbReceiver);
				mUsbReceiverRegistered = false;
			}
			
			return null;
		}
	};
	
	private class WriteToSerialFunction implements FREFunction
	{
		@Override
		public FREObject call(FREContext context, FREObject[] args)
		{
			Log.d(TAG, getClass().getSimpleName() + ".call()");

			String data = null;
			
			if(args.length > 0)
			{
				try { 
					data = args[0].getAsString();
				} 
				catch (Exception e) {
					Log.d(TAG, "Exception - msg: " + e.getMessage());
					e.printStackTrace();
				}
			}

			// Stays -1 when there is no text, no open driver or the write throws.
			int bytesWritten = -1;
			
			if(data != null && !data.isEmpty() && mDriver != null)
			{
				try 
				{
					// Sends the string's bytes in the platform default charset with a 1000 ms
					// timeout.
					bytesWritten = mDriver.write(data.getBytes(), 1000);
					Log.d(TAG, "Wrote " + bytesWritten + " bytes!");
				} 
				catch (IOException e) 
				{
					Log.d(TAG, "Exception - msg: " + e.getMessage());
				}
			}

			return returnInt(bytesWritten);
		}
	};
	
	private class IsConnectedFunction implements FREFunction
	{
		@Override
		public FREObject call(FREContext context, FREObject[] args)
		{
			Log.d(TAG, getClass().getSimpleName() + ".call()");
			// Reports the stored flag, not a live check of the port.
			return returnBoolean(mConnected);
		}
	};

	private class ListDevicesFunction implements FREFunction
	{
		@Override
		public FREObject call(FREContext context, FREObject[] args)
		{
			Log.d(TAG, getClass().getSimpleName() + ".call()");
			
			mUsbManager = (UsbManager)context.getActivity().getSystemService(Context.USB_SERVICE);
			
			StringBuilder devicesString = new StringBuilder();
			
			for (UsbDevice usbDevice : mUsbManager.getDeviceList().values())
			{
				// Names are joined with three commas, so devices A and B give "A,,,B"; no devices
				// give an empty string.
				if (devicesString.length() > 0)
					devicesString.append(",,,");
				
				devicesString.append(usbDevice.getDeviceName());
			}
			
			return returnString(devicesString.toString());
		}
	};

	/**
	 * Pairs the device with one candidate driver so the receiver can try each in turn; driver is
	 * null when probing found none.
	 */
	private static class DeviceEntry
	{
	    public UsbDevice device;
	    public UsbSerialDriver driver;

	    DeviceEntry(UsbDevice device, UsbSerialDriver driver)
	    {
	      this.device = device;
	      this.driver = driver;
	    }
	  }
	
	private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver()
	{

		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if (ACTION_USB_PERMISSION.equals(action))
			{
				// Locks on the receiver object, so overlapping permission answers are handled one
				// at a time.
				synchronized (this)
				{
					UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

					// A missing granted extra counts as denied.
					if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false))
					{
						// probe the granted device for serial drivers and open the first one that works
						if(device != null)
						{
							// A port left open by an earlier connect is closed before another is opened.
							if (mDriver != null)
							{
								stopIoManager();
								try { mDriver.close(); } catch (IOException ign) {}
							}
							List<DeviceEntry> result = new ArrayList<SerialController.DeviceEntry>();
							List<UsbSerialDriver> drivers = UsbSerialProber.probeSingleDevice(mUsbManager, device);
							
							Log.d(TAG, "Found usb device: " + device);
							if(drivers.isEmpty())
							{
								Log.d(TAG, "  - No UsbSerialDriver available.");
								// This null-driver entry throws at open, is caught below, and ends
								// in the fail event.
								result.add(new DeviceEntry(device, null));
							}
							else
							{
								for(UsbSerialDriver driver : drivers)
								{
									Log.d(TAG, "  + " + driver);
									result.add(new DeviceEntry(device, driver));
								}
							}
							
							for(DeviceEntry entry : result)
							{
								// Attempt to open a serial port
								try {
									Log.d(TAG, "Trying to open device [" + entry.device + "] / driver [" + entry.driver + "]");
									
									// Assigned before open so the catch block can close the driver
									// that failed.
									mDriver = entry.driver;
									mDriver.open();
									
									// all default settings except baud rate
									mDriver.setParameters(mBaudRate, 8, 1, 0); // 8N1
									
									Log.d(TAG, "Done!");
									// The first driver that opens and accepts the parameters wins;
									// later entries are not tried.
									break;
								}
								catch (Exception e) {
									Log.d(TAG, "Exception - msg: " + e.getMessage());
									e.printStackTrace();
									try {
										mDriver.close();
									} catch (Exception ign) {
									}
									mDriver = null;
								}
							}
							
			    			// The reader is restarted on the new driver before the flag and
			    			// success event are set.
			    			if(mDriver != null)
			    			{
			    				onDeviceStateChange();			
			    				mConnected = true;
								dispatchStatusEventAsync("SERIAL-CONNECT", "success");
			    			}
			    			else
			    			{
			    				Log.d(TAG, "Driver is null, cannot start I/O manager.");
			    				mConnected = false;
			    				dispatchStatusEventAsync("SERIAL-CONNECT", "fail");
			    			}
						}
					}
					else
					{
						// A denial sends the same fail event as a failed open.
						Log.d(TAG, "permission denied for device " + device);
		    			dispatchStatusEventAsync("SERIAL-CONNECT", "fail");
					}
				}
			}
		}
	};
	
	private final SerialInputOutputManager.Listener mListener = new SerialInputOutputManager.Listener()
	{
		public void onRunError(Exception e)
		{
			Log.d(TAG, "Runner stopped.");
			// Only the flag changes; the driver stays open until disconnect or another connect
			// closes it.
			mConnected = false;
		}

		public void onNewData(final byte[] data)
		{						
			// Bytes are decoded with the platform default charset.
			String s = new String(data);
			
			Log.d(TAG, "New data available = " + s);

			dispatchStatusEventAsync("SERIAL-DATA", s);
		}
	};

	/**
	 * Does nothing when no reader exists; clearing the field lets startIoManager create a fresh
	 * one.
	 */
	private void stopIoManager()
	{
		if (mSerialIoManager != null)
		{
			Log.i(TAG, "Stopping io manager ..");
			mSerialIoManager.stop();
			mSerialIoManager = null;
		}
	}

	private void startIoManager()
	{
		if (mDriver != null)
		{
			Log.i(TAG, "Starting io manager ..");
			mSerialIoManager = new SerialInputOutputManager(mDriver, mListener);
			// The executor has one thread, so a new reader runs only after the previous task on it
			// returns.
			mExecutor.submit(mSerialIoManager);
		}
	}

	/**
	 * Replaces any running reader with one bound to the current mDriver.
	 */
	private void onDeviceStateChange()
	{
		stopIoManager();
		startIoManager();
	}

	@Override
	public void dispose()
	{
		// Releases what disconnect releases, and the reader's thread.
		new DisconnectFunction().call(this, null);
		// After shutdown the executor rejects new readers, so a later connect on this context
		// cannot start reading.
		mExecutor.shutdown();
	}
}
