package com.zalbevo.powernzb;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import com.zalbevo.powernzb.Service.NNTPDownloadService;
import com.zalbevo.powernzb.Service.UnrarService;
import com.zalbevo.powernzb.parlib.ParService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * The host's part that Robolectric leaves out: it builds the app's real services when they are
 * started or bound, hands their binders to bindService for the intents the code uses, delivers
 * startService intents to onStartCommand, calls onUnbind when the activity unbinds, and ends a
 * service that stopped itself. ParService runs in its own process: its clients reach it through
 * a binder that parcels every call, and hear onServiceDisconnected when it stops itself.
 */
public class Host {
	/**
	 * Actions the host knows, each the service's class name as the app's intents carry it. Intents
	 * with any other action go to Robolectric's own bindService.
	 */
	static final Map<String, Class<? extends Service>> SERVICES = new HashMap<String, Class<? extends Service>>();
	static {
		SERVICES.put(NNTPDownloadService.class.getName(), NNTPDownloadService.class);
		SERVICES.put(UnrarService.class.getName(), UnrarService.class);
		SERVICES.put(ParService.class.getName(), ParService.class);
	}
	/**
	 * These fields are static and outlive a test. end() clears them, and launch() calls end()
	 * first.
	 */
	static Map<String, ServiceController<? extends Service>> running_ = new HashMap<String, ServiceController<? extends Service>>();
	static int startId_ = 0;
	/**
	 * Index of the next entry in Robolectric's list of unbound connections still to handle. That
	 * list only grows, so each unbind is handled once.
	 */
	static int unbound_ = 0;
	/**
	 * Intents bound through the host. Robolectric also lists them as started, and deliverStarts
	 * skips each of them once.
	 */
	static List<Intent> boundIntents_ = new ArrayList<Intent>();
	static Set<ServiceConnection> parClients_ = new LinkedHashSet<ServiceConnection>();
	/**
	 * Binds wait here for the host's next turn, because a real bindService returns before it
	 * connects.
	 */
	static List<Callable<Boolean>> binds_ = Collections.synchronizedList(new ArrayList<Callable<Boolean>>());

	/** A binder in another process: the AIDL proxy parcels each call to the service's own binder. */
	static class ProcessBinder extends Binder {
		final IBinder service_;

		ProcessBinder(IBinder service) {
			service_ = service;
		}

		@Override
		protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			// ProcessBinder has no local interface, so the AIDL asInterface builds a proxy that
			// parcels each call. Handing out the service's own binder would give callers the stub
			// object directly.
			return service_.transact(code, data, reply, flags);
		}
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** The running service for an action, built and bound when there is none. */
	@SuppressWarnings("unchecked")
	public static <T extends Service> T service(String action) {
		ServiceController<? extends Service> c = running_.get(action);
		if (c == null) {
			// Only create() runs here. Started intents arrive later, through onStartCommand in
			// deliverStarts.
			c = Robolectric.buildService(SERVICES.get(action), new Intent(action)).create();
			Intent i = new Intent(action);
			// onBind runs once, when the service is built.
			IBinder binder = c.get().onBind(i);
			shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(i, new ComponentName(app(),
					SERVICES.get(action)), action.equals(ParService.class.getName()) ? new ProcessBinder(binder) : binder);
			// Recorded after the binder is registered, so every service in running_ has one.
			running_.put(action, c);
		}
		return (T) c.get();
	}

	/**
	 * bindService of the app (ShadowOldContextImpl): as the system does, the host's next turn
	 * builds the service when there is none, then connects.
	 */
	static boolean bind(Intent intent, ServiceConnection conn, Callable<Boolean> bind) throws Exception {
		// Other actions go straight to Robolectric's bindService.
		if (!SERVICES.containsKey(intent.getAction())) {
			return bind.call();
		}
		binds_.add(() -> {
			// ParService clients are kept so they can hear onServiceDisconnected when it stops
			// itself.
			if (intent.getAction().equals(ParService.class.getName())) {
				parClients_.add(conn);
			}
			// Builds the service if it was never built or has stopped itself, before the real bind
			// hands out its binder.
			service(intent.getAction());
			boundIntents_.add(intent);
			return bind.call();
		});
		// Reports success at once. The connection is made on the host's next turn.
		return true;
	}

	/**
	 * A service that stopped itself ends. ParService's process ends with it (its onDestroy, which
	 * exits, is not run here): its clients hear onServiceDisconnected on their main thread, after
	 * what the service sent before.
	 */
	static void stopped(String action) {
		// Callers pass only a running action, so c is not null here.
		ServiceController<? extends Service> c = running_.remove(action);
		if (!action.equals(ParService.class.getName())) {
			c.destroy();
			return;
		}
		// Only connections still bound hear it. One that unbound in the meantime is skipped.
		for (ServiceConnection conn : parClients_) {
			if (shadowOf(app()).getBoundServiceConnections().contains(conn)) {
				// Posted rather than called, so messages the service posted before stopping reach
				// the client first.
				new Handler(Looper.getMainLooper()).post(() -> conn.onServiceDisconnected(new ComponentName(app(), ParService.class)));
			}
		}
		// Later clients must bind again, which builds a new ParService.
		parClients_.clear();
	}

	public static NNTPDownloadService downloadService() {
		return service(NNTPDownloadService.class.getName());
	}

	/**
	 * The app's process ends (at a new launch, and with the test: ShadowEndingApplication): its
	 * services are ended, the download service's runner to its end, as it saves the queues on its
	 * way out.
	 */
	public static void end() {
		for (Map.Entry<String, ServiceController<? extends Service>> e : running_.entrySet()) {
			// ParService's onDestroy exits, so it is never destroyed here.
			if (e.getKey().equals(ParService.class.getName())) continue;
			try {
				Field runner = NNTPDownloadService.class.getDeclaredField("runner");
				runner.setAccessible(true);
				// The runner is taken before destroy so its end can be awaited afterwards. Other
				// services leave t null.
				Thread t = e.getValue().get() instanceof NNTPDownloadService ? (Thread) runner.get(e.getValue().get()) : null;
				e.getValue().destroy();
				// Waits up to 70 s for the runner to save the queues. join returns at the deadline
				// without an error.
				if (t != null) t.join(70000);
			} catch (Exception x) {
				throw new RuntimeException(x);
			}
		}
		running_.clear();
		parClients_.clear();
		binds_.clear();
		boundIntents_.clear();
		unbound_ = 0;
	}

	/**
	 * Delivers the started intents and ends the services that stopped themselves (ParService's
	 * onDestroy ends its own process, so it is only dropped).
	 */
	public static void deliverStarts() {
		// the activity's client unbound: the download service hears onUnbind
		List<ServiceConnection> unbound = shadowOf(app()).getUnboundServiceConnections();
		// unbound_ carries over between calls, so only new unbinds are handled.
		for (; unbound_ < unbound.size(); unbound_++) {
			ServiceController<? extends Service> c = running_.get(NNTPDownloadService.class.getName());
			// Only the activity's connections count: classes named under PowerNzbActivity, inner
			// ones included.
			if (c != null && unbound.get(unbound_).getClass().getName().startsWith(PowerNzbActivity.class.getName())) {
				c.get().onUnbind(new Intent(NNTPDownloadService.class.getName()));
			}
		}
		// Self-stopped services end before pending binds run, so a bind made after a stop builds a
		// new service.
		for (String action : SERVICES.keySet()) {
			ServiceController<? extends Service> c = running_.get(action);
			if (c != null && shadowOf(c.get()).isStoppedBySelf()) {
				stopped(action);
			}
		}
		while (!binds_.isEmpty()) {
			try {
				// Binds run in the order they were made.
				binds_.remove(0).call();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		// Robolectric lists a bound intent as started too: the code binds with the intent it
		// started with, so that second entry is no new start.
		Intent i;
		while ((i = shadowOf(app()).getNextStartedService()) != null) {
			// remove matches with equals, which Intent leaves as identity, so only the very object
			// the code bound with is skipped.
			if (boundIntents_.remove(i)) continue;
			if (i.getAction() != null && SERVICES.containsKey(i.getAction())) {
				// Start ids count from 1 across all services. A start for a service that stopped
				// builds a new one first.
				service(i.getAction()).onStartCommand(i, 0, ++startId_);
			}
		}
	}

	/** Runs what was posted to the main thread, with the host's part done first. */
	public static void idle() {
		// Runs before the looper so binds and starts from other threads are in place. It runs
		// again after, for those the posted work made.
		deliverStarts();
		shadowOf(Looper.getMainLooper()).idle();
		deliverStarts();
	}

	/** Starts the app as its launcher does, an earlier app's services ended first. */
	public static ActivityController<PowerNzbActivity> launch(Intent intent) {
		// Services from an earlier launch end first, with the download service saving its queues.
		end();
		ActivityController<PowerNzbActivity> c = Robolectric.buildActivity(PowerNzbActivity.class, intent).setup();
		// Delivers the starts and binds the activity made while starting.
		idle();
		return c;
	}
}
