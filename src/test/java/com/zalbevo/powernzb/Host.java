package com.zalbevo.powernzb;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Looper;

import com.zalbevo.powernzb.Service.NNTPDownloadService;
import com.zalbevo.powernzb.Service.UnrarService;
import com.zalbevo.powernzb.parlib.ParService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The host's part that Robolectric leaves out: it builds the app's real services, hands their
 * binders to bindService for the intents the code uses, delivers startService intents to
 * onStartCommand, calls onUnbind when the activity unbinds, and makes a fresh service after one
 * stopped itself.
 */
public class Host {
	static final Map<String, Class<? extends Service>> SERVICES = new HashMap<String, Class<? extends Service>>();
	static {
		SERVICES.put(NNTPDownloadService.class.getName(), NNTPDownloadService.class);
		SERVICES.put(UnrarService.class.getName(), UnrarService.class);
		SERVICES.put(ParService.class.getName(), ParService.class);
	}
	static Map<String, ServiceController<? extends Service>> running_ = new HashMap<String, ServiceController<? extends Service>>();
	static int startId_ = 0;
	static int unbound_ = 0;

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** The running service for an action, built and bound when there is none. */
	@SuppressWarnings("unchecked")
	public static <T extends Service> T service(String action) {
		ServiceController<? extends Service> c = running_.get(action);
		if (c == null) {
			c = Robolectric.buildService(SERVICES.get(action), new Intent(action)).create();
			Intent i = new Intent(action);
			shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(i,
					new ComponentName(app(), SERVICES.get(action)), c.get().onBind(i));
			running_.put(action, c);
		}
		return (T) c.get();
	}

	public static NNTPDownloadService downloadService() {
		return service(NNTPDownloadService.class.getName());
	}

	/** Builds all services, as the system would on their first bind; an earlier app's are ended. */
	public static void install() {
		for (Map.Entry<String, ServiceController<? extends Service>> e : running_.entrySet()) {
			if (!e.getKey().equals(ParService.class.getName())) {
				e.getValue().destroy();
			}
		}
		running_.clear();
		unbound_ = 0;
		for (String action : SERVICES.keySet()) {
			service(action);
		}
	}

	/**
	 * Delivers the started intents, ends the services that stopped themselves (ParService's
	 * onDestroy ends its own process, so it is only dropped) and builds fresh ones.
	 */
	public static void deliverStarts() {
		// the activity's client unbound: the download service hears onUnbind
		List<ServiceConnection> unbound = shadowOf(app()).getUnboundServiceConnections();
		for (; unbound_ < unbound.size(); unbound_++) {
			if (unbound.get(unbound_).getClass().getName().startsWith(PowerNzbActivity.class.getName())) {
				downloadService().onUnbind(new Intent(NNTPDownloadService.class.getName()));
			}
		}
		for (String action : SERVICES.keySet()) {
			ServiceController<? extends Service> c = running_.get(action);
			if (c != null && shadowOf(c.get()).isStoppedBySelf()) {
				running_.remove(action);
				if (!action.equals(ParService.class.getName())) {
					c.destroy();
				}
				service(action);
			}
		}
		// Robolectric lists a bound intent as started too: the code binds with the intent it just
		// started with, so that second entry is no new start.
		Intent i, last = null;
		while ((i = shadowOf(app()).getNextStartedService()) != null) {
			if (i == last) continue;
			last = i;
			if (i.getAction() != null && SERVICES.containsKey(i.getAction())) {
				service(i.getAction()).onStartCommand(i, 0, ++startId_);
			}
		}
	}

	/** Runs what was posted to the main thread, with the host's part done first. */
	public static void idle() {
		deliverStarts();
		shadowOf(Looper.getMainLooper()).idle();
		deliverStarts();
	}

	/** Starts the app as its launcher does, with the services in place. */
	public static ActivityController<PowerNzbActivity> launch(Intent intent) {
		install();
		ActivityController<PowerNzbActivity> c = Robolectric.buildActivity(PowerNzbActivity.class, intent).setup();
		idle();
		return c;
	}
}
