/*
 * Tests the extension's functions the way the runtime calls them. Each test gets fresh UsbStandIn
 * state and a context bound to a Robolectric Activity; functions are looked up by name, and the
 * main looper is idled after each call. Results are read from return values, from queued status
 * events given as { code, level }, and from what the adapter recorded.
 */
package com.velvovio.serialANE;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import usbstandin.UsbStandIn;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { UsbStandIn.UserAnswer.class, UsbStandIn.SerialAdapter.class })
public class SerialControllerTest
{
	private Activity activity;
	private FREContext context;

	@Before
	public void createContextAsTheRuntimeDoes()
	{
		// Static UsbStandIn state would otherwise carry over between tests; reset also sets grant
		// back to true.
		UsbStandIn.reset();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		InitExtension extension = new InitExtension();
		extension.initialize();
		context = extension.createContext("");
		context.setActivity(activity);
	}

	private FREObject call(String function, FREObject... args)
	{
		FREObject result = context.getFunctions().get(function).call(context, args);
		shadowOf(Looper.getMainLooper()).idle();
		return result;
	}

	private void assertEvent(String code, String level) throws Exception
	{
		// Waits up to five seconds because events can come from other threads; if no event
		// arrives, the null result fails the comparison.
		assertArrayEquals(new String[] { code, level }, context.takeStatusEvent(5000));
	}

	private void connect(String name, int baudRate) throws Exception
	{
		call("connect", FREObject.newObject(name), FREObject.newObject(baudRate));
	}

	private void connectToAdapter(String name) throws Exception
	{
		UsbStandIn.attach(activity, "A", true);
		connect(name, 9600);
		assertEvent("SERIAL-CONNECT", "success");
	}

	@Test
	public void listDevicesJoinsTheNames()
	{
		assertEquals("", call("listDevices").getAsString());
		UsbStandIn.attach(activity, "A", true);
		UsbStandIn.attach(activity, "B", false);
		assertEquals("A,,,B", call("listDevices").getAsString());
	}

	@Test
	public void connectOpensTheNamedDeviceAt8N1() throws Exception
	{
		UsbStandIn.attach(activity, "A", false);
		UsbStandIn.attach(activity, "B", true);
		connect("B", 9600);
		assertEvent("SERIAL-CONNECT", "success");
		// Exactly one line coding reached the adapter: 9600 baud, 8 data bits, no parity and 1
		// stop bit.
		assertEquals("[9600 8N1]", UsbStandIn.lineCodings.toString());
		assertTrue(call("isConnected").getAsBool());
	}

	@Test
	public void writeDataSendsTheBytesOfText() throws Exception
	{
		connectToAdapter("A");
		// Empty text makes writeData return -1; "hello" returns 5, its byte count.
		assertEquals(-1, call("writeData", FREObject.newObject("")).getAsInt());
		assertEquals(5, call("writeData", FREObject.newObject("hello")).getAsInt());
		assertEquals("hello", UsbStandIn.received.toString());
	}

	@Test
	public void receivedBytesArriveAsDataEvents() throws Exception
	{
		// An empty name still connects when A is the only adapter attached.
		connectToAdapter("");
		UsbStandIn.send("pong".getBytes());
		assertEvent("SERIAL-DATA", "pong");
	}

	@Test
	public void disconnectClosesThePort() throws Exception
	{
		connectToAdapter("A");
		call("disconnect");
		assertFalse(call("isConnected").getAsBool());
		assertEquals(-1, call("writeData", FREObject.newObject("hello")).getAsInt());
		UsbStandIn.send("late".getBytes());
		// After disconnect, bytes the adapter sends must produce no event; one second of silence
		// counts as a pass.
		assertNull(context.takeStatusEvent(1000));
	}

	@Test
	public void connectFailsWhenDeniedNotSerialOrNotAttached() throws Exception
	{
		UsbStandIn.attach(activity, "A", true);
		UsbStandIn.attach(activity, "B", false);
		// Three failures in turn: permission is denied for A, B has no serial interface, and C was
		// never attached. Each one still yields a fail event.
		UsbStandIn.grant = false;
		connect("A", 9600);
		assertEvent("SERIAL-CONNECT", "fail");
		UsbStandIn.grant = true;
		connect("B", 9600);
		assertEvent("SERIAL-CONNECT", "fail");
		connect("C", 9600);
		assertEvent("SERIAL-CONNECT", "fail");
		assertFalse(call("isConnected").getAsBool());
	}

	@Test
	public void connectRates() throws Exception
	{
		UsbStandIn.attach(activity, "A", true);
		// A rate given as text makes connect return null and report failure.
		assertNull(call("connect", FREObject.newObject("A"), FREObject.newObject("fast")));
		assertEvent("SERIAL-CONNECT", "fail");
		// The line codings checked at the end show that a rate of 0 was sent as 115200, and that
		// connect with no arguments used 9600.
		connect("A", 0);
		assertEvent("SERIAL-CONNECT", "success");
		call("disconnect");
		connect("A", 9600);
		assertEvent("SERIAL-CONNECT", "success");
		call("disconnect");
		call("connect");
		assertEvent("SERIAL-CONNECT", "success");
		assertEquals("[115200 8N1, 9600 8N1, 9600 8N1]", UsbStandIn.lineCodings.toString());
	}
}
