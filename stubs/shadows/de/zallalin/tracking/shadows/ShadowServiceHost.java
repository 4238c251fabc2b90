/*
 * Robolectric shadow, a stand-in for the part of Android that runs this app's services. Android
 * lets an app that targets below 21 start, bind and stop a service by an implicit intent;
 * Robolectric refuses such intents at any target and never creates a service. Here an intent
 * that resolves to a service of the app's manifest starts the real service (create, then
 * onStartCommand), a bind connects once that service runs, as a bind without BIND_AUTO_CREATE
 * does on Android, and a stop destroys it. A running service is listed by ActivityManager.
 */
package de.zallalin.tracking.shadows;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Static maps hold the service controllers that are running, one binder per service and the open
 * bindings, and are emptied when the application changes; starting a service creates it once,
 * connects each waiting binding, then runs onStartCommand.
 */
@Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
public class ShadowServiceHost extends ShadowContextImpl {
	private static final Map<ComponentName, ServiceController<? extends Service>> services = new LinkedHashMap<ComponentName, ServiceController<? extends Service>>();
	private static final Map<ComponentName, IBinder> binders = new HashMap<ComponentName, IBinder>();
	private static final Map<ServiceConnection, Intent> connections = new LinkedHashMap<ServiceConnection, Intent>();

	private static Context application;

	/** Robolectric calls no resetter of a custom shadow: the state is dropped with its application. */
	private static void forOneApplication() {
		if (application != RuntimeEnvironment.getApplication()) {
			application = RuntimeEnvironment.getApplication();
			services.clear();
			binders.clear();
			connections.clear();
		}
	}

	/** The real service that an intent started and that is not stopped yet, or null. */
	public static Service getService(Intent intent) {
		ServiceController<? extends Service> controller = services.get(resolve(intent));
		return controller == null ? null : controller.get();
	}

	private static ComponentName resolve(Intent intent) {
		forOneApplication();
		if (intent.getComponent() != null)
			return intent.getComponent();
		Context app = RuntimeEnvironment.getApplication();
		ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
		return info == null || !app.getPackageName().equals(info.serviceInfo.packageName) ? null
				: new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
	}

	@Override
	protected void validateServiceIntent(Intent service) {
		if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.LOLLIPOP)
			super.validateServiceIntent(service);
	}

	@Implementation
	@Override
	protected ComponentName startService(Intent service) {
		super.startService(service);
		ComponentName name = resolve(service);
		if (name == null)
			return null;
		ServiceController<? extends Service> controller = services.get(name);
		if (controller == null) {
			try {
				controller = Robolectric.buildService(Class.forName(name.getClassName()).asSubclass(Service.class), service).create();
			} catch (ClassNotFoundException ex) {
				throw new RuntimeException(ex);
			}
			services.put(name, controller);
			listRunning();
			for (Map.Entry<ServiceConnection, Intent> waiting : connections.entrySet())
				if (name.equals(resolve(waiting.getValue())))
					connect(waiting.getKey(), waiting.getValue(), name);
		}
		// The start id is the number of running services, whereas on Android the start id rises
		// with each start of that one service.
		controller.startCommand(0, services.size());
		return name;
	}

	@Implementation
	@Override
	protected boolean stopService(Intent service) {
		super.stopService(service);
		ComponentName name = resolve(service);
		ServiceController<? extends Service> controller = services.remove(name);
		if (controller == null)
			return false;
		binders.remove(name);
		listRunning();
		controller.destroy();
		return true;
	}

	@Implementation
	@Override
	protected boolean bindService(Intent service, ServiceConnection connection, int flags) {
		validateServiceIntent(service);
		ComponentName name = resolve(service);
		if (name == null)
			return false;
		connections.put(connection, service);
		if (services.containsKey(name))
			connect(connection, service, name);
		return true;
	}

	@Implementation
	@Override
	protected void unbindService(ServiceConnection connection) {
		// Only forgets the binding: the service gets no onUnbind, unlike Android when its last
		// client unbinds.
		connections.remove(connection);
	}

	private void connect(final ServiceConnection connection, Intent intent, final ComponentName name) {
		// Keeps the first binder for the component, whereas Android calls onBind again for an
		// intent that is not filterEquals to an earlier one.
		if (!binders.containsKey(name))
			binders.put(name, services.get(name).get().onBind(intent));
		final IBinder binder = binders.get(name);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (connections.containsKey(connection))
					connection.onServiceConnected(name, binder);
			}
		});
	}

	private static void listRunning() {
		List<RunningServiceInfo> running = new ArrayList<RunningServiceInfo>();
		for (ComponentName name : services.keySet()) {
			RunningServiceInfo info = new RunningServiceInfo();
			info.service = name;
			info.started = true;
			running.add(info);
		}
		ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
		shadowOf(am).setServices(running);
	}
}
