package com.zalbevo.powernzb;

import android.app.Application;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplication;

/**
 * The host's part: the app's process ends with the test (Robolectric calls onTerminate then), so
 * its services end while the test's storage is still there.
 */
@Implements(Application.class)
public class ShadowEndingApplication extends ShadowApplication {
	@Implementation
	protected void onTerminate() {
		Host.end();
	}
}
