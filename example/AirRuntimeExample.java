/*
 * Plays the AIR runtime's part in one Robolectric run of the serial extension. It sets up
 * UsbStandIn from system properties and creates the extension's context with a real Activity. It
 * then calls listDevices, connect, isConnected, writeData, disconnect and isConnected, in that
 * order. Each call goes through call(), which idles the main looper so that work posted there
 * finishes before the result and the status events are printed.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREObject;
import com.velvovio.serialANE.InitExtension;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import usbstandin.UsbStandIn;

/**
 * Does the AIR runtime's part: loads the extension, hands its context an Activity, calls its functions
 * by name and prints what they return and each status event. Input, as -D properties: devices (serial
 * adapters, comma-separated), plain (devices with no serial interface), name and rate to connect with
 * (without rate, connect gets no arguments), grant (the user's answer), write (the text to send) and
 * reply (the text that the device sends back).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { UsbStandIn.UserAnswer.class, UsbStandIn.SerialAdapter.class })
public class AirRuntimeExample
{
	private FREContext context;

	@Test
	public void run() throws Exception
	{
		// UsbStandIn keeps static state, so anything left by an earlier run in the same JVM is
		// cleared first.
		UsbStandIn.reset();
		UsbStandIn.grant = Boolean.parseBoolean(System.getProperty("grant", "true"));
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Blank names are skipped, so an unset property attaches nothing; entries in "devices" get
		// a serial interface and entries in "plain" do not.
		for (String kind : new String[] { "devices", "plain" })
			for (String name : System.getProperty(kind, "").split(","))
				if (!name.isEmpty())
					UsbStandIn.attach(activity, name, kind.equals("devices"));

		InitExtension extension = new InitExtension();
		extension.initialize();
		context = extension.createContext("");
		context.setActivity(activity);

		String rate = System.getProperty("rate");
		FREObject[] connectArgs = {};
		// A rate of digits with an optional minus sign is passed as an int and anything else as
		// text, so "9600" gives 9600 and "fast" gives a string.
		if (rate != null)
			connectArgs = new FREObject[] { FREObject.newObject(System.getProperty("name", "")),
				rate.matches("-?\\d+") ? FREObject.newObject(Integer.parseInt(rate)) : FREObject.newObject(rate) };

		call("listDevices");
		call("connect", connectArgs);
		call("isConnected");
		UsbStandIn.send(System.getProperty("reply", "").getBytes());
		call("writeData", FREObject.newObject(System.getProperty("write", "")));
		System.out.println("device line coding: " + UsbStandIn.lineCodings + ", got: \"" + UsbStandIn.received + "\"");
		call("disconnect");
		call("isConnected");
		context.dispose();
		extension.dispose();
	}

	/** Calls the function, runs the event loop, and prints the result and the status events that follow. */
	private void call(String function, FREObject... args) throws Exception
	{
		FREObject result = context.getFunctions().get(function).call(context, args);
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println(function + Arrays.toString(Arrays.stream(args).map(AirRuntimeExample::show).toArray())
				+ " -> " + show(result));
		// Stops at the first second that passes with no event, so every call takes at least a
		// second.
		for (String[] event; (event = context.takeStatusEvent(1000)) != null; )
			System.out.println("  status event " + event[0] + ": " + event[1]);
	}

	private static String show(FREObject value)
	{
		if (value == null)
			return "null";
		// Tries the getters in turn, since each throws IllegalStateException on a wrong type: text
		// is quoted, an int is printed bare, and anything else is read as a boolean.
		try { return "\"" + value.getAsString() + "\""; }
		catch (IllegalStateException notText) {}
		try { return String.valueOf(value.getAsInt()); }
		catch (IllegalStateException notInt) {}
		return String.valueOf(value.getAsBool());
	}
}
