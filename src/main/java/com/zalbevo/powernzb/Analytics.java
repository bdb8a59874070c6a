package com.zalbevo.powernzb;

import android.util.Log;

/**
 * Stand-in for the analytics service the app reported its events to: it only logs the event.
 */
public class Analytics {
	static final String LOG = "Analytics";

	/**
	 * Events go to the info log even when GD.DEBUG is off.
	 */
	public static void postEvent(String event) {
		Log.i(LOG, "event: " + event);
	}
}
