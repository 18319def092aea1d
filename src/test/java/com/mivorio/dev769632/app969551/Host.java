/*
 * Stands in for the Android system in Robolectric tests. Each service class is created once on
 * first use and cached, so binds and started intents reach the same instance. The constructor
 * first clears process-wide state left by earlier tests, then registers bind answers. run moves
 * Robolectric's queue of started intents into onStartCommand, skips the intents recorded as
 * bind-only, and idles the main looper between rounds. listen gives tests a list that fills with
 * local broadcasts as run delivers them.
 */
package com.mivorio.dev769632.app969551;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Context;
import android.content.BroadcastReceiver;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Plays the part of the system for tests: creates the services, answers binds with their
 * binders and delivers started-service intents, running the loopers in between.
 */
final class Host {
	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * One instance per service class, filled lazily by service(), so the binder handed out at bind
	 * time and the object that gets onStartCommand are the same.
	 */
	private final Map<Class<?>, Service> services = new HashMap<>();
	/**
	 * FilterComparison compares intents by filterEquals, which ignores extras, so a bind intent
	 * with the same action and component is skipped whatever extras it carries.
	 */
	private final Set<Intent.FilterComparison> bindOnly = new HashSet<>();
	/**
	 * Pre-incremented on each delivery, so the first started intent gets start id 1.
	 */
	private int startId;

	Host() {
		forgetEarlierTests();
		// Until a test sets another provider, every media source reports a 1000 ms duration and no
		// preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		bindable(AudioService.class, "com.mivorio.dev769632.app969551.audio.action.START",
				"com.mivorio.dev769632.app969551.audio.action.PLAY");
		// The cast makes the varargs array hold one null action; without it null would be passed
		// as the array itself and the loop in bindable would fail.
		bindable(AudioCacheService.class, (String) null);
	}

	/**
	 * LocalBroadcastManager and AudioService's list of running services are one per process and
	 * outlive a test; fresh ones keep earlier tests' screens and players from answering this
	 * test's broadcasts and playlists.
	 */
	private static void forgetEarlierTests() {
		try {
			// Clearing the singleton field makes the next getInstance build a manager with no
			// receivers left from earlier tests.
			Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
			instance.setAccessible(true);
			instance.set(null, null);
			Field running = AudioService.class.getDeclaredField("running");
			running.setAccessible(true);
			// The list is cleared while holding its own monitor, so code that locks the same
			// object never sees it half-cleared.
			synchronized (running.get(null)) {
				((List<?>) running.get(null)).clear();
			}
		} catch (ReflectiveOperationException e) {
			// A renamed or missing field fails the test here instead of letting stale state leak
			// into it.
			throw new AssertionError(e);
		}
	}

	/**
	 * The local broadcasts of these actions, in the order they come.
	 */
	List<Intent> listen(String... actions) {
		// Returned empty and filled later: LocalBroadcastManager posts asynchronous broadcasts to
		// the main looper, so entries appear only after run or an idle.
		final List<Intent> heard = new ArrayList<>();
		IntentFilter filter = new IntentFilter();
		for (String action : actions) {
			filter.addAction(action);
		}
		// An intent matches a filter only if the filter has all of the intent's categories, so
		// this lets broadcasts that carry the default category through.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				heard.add(intent);
			}
		}, filter);
		return heard;
	}

	/**
	 * Binds with an intent of one of the actions reach the service's binder, as on a device.
	 */
	private void bindable(Class<? extends Service> type, String... actions) {
		// Created before binding so that onBind answers from the instance that run will later
		// start.
		Service service = service(type);
		for (String action : actions) {
			Intent intent = new Intent(action, null, app, type);
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
					new ComponentName(app, type), service.onBind(intent));
		}
		// Robolectric lists a bind among the started services; the screens bind with these
		// intents only.
		bindOnly.add(new Intent.FilterComparison(new Intent(actions[0], null, app, type)));
	}

	@SuppressWarnings("unchecked")
	<T extends Service> T service(Class<T> type) {
		Service service = services.get(type);
		if (service == null) {
			service = Robolectric.buildService(type).create().get();
			services.put(type, service);
		}
		// The cast holds because each entry is built from the class that is its key.
		return (T) service;
	}

	/**
	 * Delivers every started intent and lets the main looper and background work run, for up to
	 * the given time.
	 */
	void run(long millis) {
		ShadowApplication shadow = shadowOf(app);
		// The deadline is wall-clock time; do-while means even run(0) drains the queue and idles
		// once.
		long end = System.currentTimeMillis() + millis;
		do {
			Intent intent;
			// Intents started while a service handles one are picked up in the same drain.
			while ((intent = shadow.getNextStartedService()) != null) {
				if (bindOnly.contains(new Intent.FilterComparison(intent))) {
					continue;
				}
				try {
					// The intent must name a component; its class picks the cached instance, or
					// creates it.
					Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
					service(type).onStartCommand(intent, 0, ++startId);
				} catch (ClassNotFoundException e) {
					throw new AssertionError(e);
				}
			}
			// Runs posted main-looper work, including queued local broadcasts.
			shadowOf(Looper.getMainLooper()).idle();
			try {
				// Real sleep gives background threads time to post their results before the next
				// round.
				Thread.sleep(10);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		} while (System.currentTimeMillis() < end);
	}
}
