// Stand-in for what Robolectric leaves out of USB host work: the user's answer to a permission request,
// and a CDC-ACM serial adapter at the other end of the cable. Registered with
// @Config(shadows = { UsbStandIn.UserAnswer.class, UsbStandIn.SerialAdapter.class }); used by the tests
// and the example, not part of the extension.
package usbstandin;

import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

public final class UsbStandIn
{
	/** The user's answer to permission requests. */
	public static volatile boolean grant;
	/** Each line coding the adapter was set to, as "115200 8N1". */
	public static final List<String> lineCodings = new CopyOnWriteArrayList<String>();
	/** What the adapter got from the host. */
	public static final ByteArrayOutputStream received = new ByteArrayOutputStream();
	private static final BlockingDeque<byte[]> toSend = new LinkedBlockingDeque<byte[]>();

	private UsbStandIn()
	{
	}

	public static void reset()
	{
		grant = true;
		lineCodings.clear();
		received.reset();
		toSend.clear();
	}

	/** Has the adapter send these bytes to the host. */
	public static void send(byte[] bytes)
	{
		toSend.add(bytes);
	}

	/** Attaches a CDC-ACM adapter, or a device with no serial interface, under this name. */
	public static UsbDevice attach(Context context, String name, boolean serial)
	{
		UsbInterface control = new UsbInterface(0, 0, null, UsbConstants.USB_CLASS_COMM, 2, 1);
		control.setEndpoints(new UsbEndpoint[0]);
		UsbInterface data = new UsbInterface(1, 0, null,
				serial ? UsbConstants.USB_CLASS_CDC_DATA : UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0);
		data.setEndpoints(new UsbEndpoint[] {
			new UsbEndpoint(UsbConstants.USB_DIR_IN | 1, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
			new UsbEndpoint(UsbConstants.USB_DIR_OUT | 2, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0) });
		UsbConfiguration configuration = new UsbConfiguration(1, null, 0, 50);
		configuration.setInterfaces(serial ? new UsbInterface[] { control, data } : new UsbInterface[] { data });
		UsbDevice device = new UsbDevice.Builder(name, 0x1234, 0x5678, 0, 0, 0, null, null, "1.0",
				new UsbConfiguration[] { configuration }, null, false, false, false, false, false).build(new IUsbSerialReader.Stub() {
					@Override
					public String getSerial(String packageName)
					{
						return "";
					}
				});
		shadowOf(context.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(device, false);
		return device;
	}

	/** Answers a permission request as the user would, through the given PendingIntent. */
	@Implements(UsbManager.class)
	public static class UserAnswer extends ShadowUsbManager
	{
		@Implementation
		protected void requestPermission(UsbDevice device, PendingIntent pendingIntent) throws Exception
		{
			pendingIntent.send(RuntimeEnvironment.getApplication(), 0, new Intent()
					.putExtra(UsbManager.EXTRA_DEVICE, device)
					.putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, grant));
		}
	}

	/** The adapter at the other end of a connection. */
	@Implements(UsbDeviceConnection.class)
	public static class SerialAdapter
	{
		@Implementation
		protected boolean claimInterface(UsbInterface usbInterface, boolean force)
		{
			// Always succeeds, whatever the interface or force flag; Android's claimInterface
			// returns false when the claim fails.
			return true;
		}

		@Implementation
		protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer,
				int length, int timeout)
		{
			if (requestType == 0x21 && request == 0x20 && length == 7)	// SET_LINE_CODING
				lineCodings.add(ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getInt() + " "
						+ buffer[6] + "NOEMS".charAt(buffer[5]) + new String[] { "1", "1.5", "2" }[buffer[4]]);
			// Returns length for any request, as if every transfer went through; on Android a
			// failed control transfer returns a negative value.
			return length;
		}

		@Implementation
		protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout)
				throws InterruptedException
		{
			if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT)
			{
				received.write(buffer, 0, length);
				return length;
			}
			byte[] chunk = toSend.poll(timeout, TimeUnit.MILLISECONDS);
			// When nothing arrives within the timeout this gives 0, whereas Android's bulkTransfer
			// returns a negative value for a failed transfer, including a timeout.
			if (chunk == null)
				return 0;
			int count = Math.min(chunk.length, length);
			System.arraycopy(chunk, 0, buffer, 0, count);
			if (count < chunk.length)
				toSend.addFirst(Arrays.copyOfRange(chunk, count, chunk.length));
			return count;
		}
	}
}
