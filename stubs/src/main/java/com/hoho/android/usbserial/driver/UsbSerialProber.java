// Replacement for the USB serial driver library, which no registry serves: written from its callers in
// SerialController, it knows CDC-ACM devices only.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.List;

public class UsbSerialProber
{
	/**
	 * One driver when the device has a CDC data interface with a bulk IN and a bulk OUT endpoint,
	 * else none.
	 */
	public static List<UsbSerialDriver> probeSingleDevice(UsbManager manager, UsbDevice device)
	{
		List<UsbSerialDriver> drivers = new ArrayList<UsbSerialDriver>();
		UsbInterface control = null;
		for (int i = 0; i < device.getInterfaceCount(); i++)
			if (device.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_COMM)
				control = device.getInterface(i);

		// Matches by interface class alone, whereas the library's prober matches known vendor and
		// product IDs and also drives FTDI, CP210x and Prolific chips.
		for (int i = 0; i < device.getInterfaceCount() && drivers.isEmpty(); i++)
		{
			UsbInterface data = device.getInterface(i);
			if (data.getInterfaceClass() != UsbConstants.USB_CLASS_CDC_DATA)
				continue;
			UsbEndpoint in = null, out = null;
			for (int e = 0; e < data.getEndpointCount(); e++)
			{
				UsbEndpoint endpoint = data.getEndpoint(e);
				if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK)
					continue;
				if (endpoint.getDirection() == UsbConstants.USB_DIR_IN)
					in = endpoint;
				else
					out = endpoint;
			}
			if (in != null && out != null)
				drivers.add(new UsbSerialDriver(manager, device, control, data, in, out));
		}
		return drivers;
	}
}
