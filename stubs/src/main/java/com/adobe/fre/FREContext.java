// Stand-in for the AIR runtime's Java API (the runtime is the host program that loads the extension):
// only the members that the extension calls, plus setActivity and takeStatusEvent for the runtime's side.
package com.adobe.fre;

import android.app.Activity;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** An extension context: its functions, the app's Activity, and the status events it sends the app. */
public abstract class FREContext
{
	private volatile Activity activity;
	private final BlockingQueue<String[]> statusEvents = new LinkedBlockingQueue<String[]>();

	public abstract Map<String, FREFunction> getFunctions();

	public abstract void dispose();

	public Activity getActivity()
	{
		return activity;
	}

	/** Queues the event for the app; safe from any thread. */
	public void dispatchStatusEventAsync(String code, String level)
	{
		// The AIR runtime delivers this as a StatusEvent on the app's ExtensionContext; this stub
		// only queues the pair for takeStatusEvent.
		statusEvents.add(new String[] { code, level });
	}

	/** The runtime's side: hands in the app's Activity. */
	public void setActivity(Activity activity)
	{
		this.activity = activity;
	}

	/** The runtime's side: the next status event as { code, level }, or null when none comes in time. */
	public String[] takeStatusEvent(long timeoutMillis) throws InterruptedException
	{
		return statusEvents.poll(timeoutMillis, TimeUnit.MILLISECONDS);
	}
}
