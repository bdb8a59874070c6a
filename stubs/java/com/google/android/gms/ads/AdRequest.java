// Stand-in for the AdMob AdRequest (com.google.android.gms.ads): holds the test device ids the
// app names; no ad service is contacted.
package com.google.android.gms.ads;

import java.util.HashSet;
import java.util.Set;

public class AdRequest {
	public static final String DEVICE_ID_EMULATOR = "B3EEABB8EE11C2BE770B684D95219ECB";

	final Set<String> testDevices_;

	AdRequest(Set<String> testDevices) {
		testDevices_ = testDevices;
	}

	public static final class Builder {
		final Set<String> testDevices_ = new HashSet<String>();

		public Builder addTestDevice(String id) {
			testDevices_.add(id);
			return this;
		}

		public AdRequest build() {
			return new AdRequest(new HashSet<String>(testDevices_));
		}
	}
}
