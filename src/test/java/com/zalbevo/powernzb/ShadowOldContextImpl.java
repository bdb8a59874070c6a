package com.zalbevo.powernzb;

import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * The host's part: Android before 5.0 starts and binds services by implicit intents for an app
 * whose targetSdkVersion is older (this one's is 17); Robolectric refuses them whatever the target.
 */
@Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
public class ShadowOldContextImpl extends ShadowContextImpl {
	/** The host builds the app's service before it is bound (Host.bind). */
	@Override
	@Implementation
	protected boolean bindService(Intent service, ServiceConnection conn, int flags) {
		try {
			return Host.bind(service, conn, () -> super.bindService(service, conn, flags));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	protected void validateServiceIntent(Intent service) {
		// Only an app that targets 5.0 or later has its service intents checked. With this app's
		// target 17, implicit intents pass as on older Android.
		if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
			super.validateServiceIntent(service);
		}
	}
}
